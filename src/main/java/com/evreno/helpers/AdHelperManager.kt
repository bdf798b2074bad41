/*
 * Shows a native ad from one of two ad SDKs inside a RelativeLayout that the caller supplies. Each
 * public populate method clears that container and inflates either the big or the small ad layout.
 * It wraps the layout in the SDK's own ad view type and colors the call-to-action button, the
 * title and the background from NativeAdSettings. It then passes the views to a private prepare
 * method, which sets the text, adds an ad label and a media view, and binds the views to the ad.
 * The finished view goes into the container last.
 */
package com.evreno.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.evreno.R
import com.evreno.adapters.AdapterWithNative
import kotlinx.android.synthetic.main.native_ad_item.view.*
import java.util.ArrayList

/**
 * Has only companion functions, so callers need no instance, and no state is kept between calls.
 */
class AdHelperManager {

    companion object {

        /**
         * Binds a Google UnifiedNativeAd. Both the big and the small layout must contain
         * nativeCTA, nativeTitle, mediaContainer and nativeAdLabelContainer, because the synthetic
         * lookups below find these views by id inside the inflated layout.
         */
        fun populateNativeAd(activity: Activity, nativeContainer: RelativeLayout, nativeAdSettings: AdapterWithNative.NativeAdSettings, unifiedNativeAd: UnifiedNativeAd, bigNative: Boolean = true) {

            // Clearing first makes a repeated call replace the previous ad instead of stacking a
            // second one.
            nativeContainer.removeAllViews()

            val cInflater = activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            nativeContainer.visibility = View.VISIBLE
            // A null parent means the layout's root layout params are dropped. The view is
            // attached through the ad view wrapper on the next lines.
            val adView = if (bigNative) cInflater.inflate(R.layout.native_ad_item, null) else cInflater.inflate(R.layout.native_ad_item_small, null)

            val nativeAdView = UnifiedNativeAdView(activity)
            nativeAdView.addView(adView)
            nativeAdView.setNativeAd(unifiedNativeAd)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE

            // The eight values are the x and y radii of the four corners, each 5 dp. The drawable
            // is used only for the call-to-action background.
            if(nativeAdSettings.radius) {
                val radius: Float = toDp(5).toFloat()
                shape.cornerRadii = floatArrayOf(
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius)
            }

            shape.setColor(ContextCompat.getColor(activity, nativeAdSettings.ctaBgdColor))

            // The stroke is 3 dp wide. At density 2.75 that is 8 px, because toDp truncates 8.25.
            if(nativeAdSettings.stroke) shape.setStroke(toDp(3), ContextCompat.getColor(activity, nativeAdSettings.ctaStrokeColor))

            nativeAdView.nativeCTA.background = shape
            nativeAdView.nativeCTA.setTextColor(ContextCompat.getColor(activity, nativeAdSettings.ctaTextColor))
            nativeAdView.nativeTitle.setTextColor(ContextCompat.getColor(activity, nativeAdSettings.titleColor))
            nativeAdView.setBackgroundColor(ContextCompat.getColor(activity, nativeAdSettings.bgdColor))
            // No icon view is passed, so the icon asset is never bound.
            prepareNativeAdView(unifiedNativeAd, nativeAdView, null, nativeAdView.mediaContainer, nativeAdView.nativeTitle, nativeAdView.nativeCTA, nativeAdView.nativeAdLabelContainer, activity)

            nativeContainer.addView(nativeAdView)
        }

        /**
         * Null title or cta views skip the text step. The label is always rebuilt. Binding happens
         * only when the container is a UnifiedNativeAdView.
         */
        private fun prepareNativeAdView(mNativeAd: UnifiedNativeAd?, container: View, icon: ImageView?, mediaContainer: RelativeLayout?, title: TextView?, cta: TextView?, adLabelContainer: RelativeLayout, activity: Activity) {

            if(title != null) title.text = mNativeAd?.headline
            if(cta != null) cta.text = mNativeAd?.callToAction

            // A new label is created on every call. The removeAllViews below keeps the container
            // holding just one label.
            val adSign = TextView(activity)
            adSign.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            adSign.text = activity.getString(R.string.ad_sign)
            val paddingDp = toDp(5)
            adSign.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            adSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            adSign.setTypeface(null, Typeface.BOLD)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            // A zero radius gives square corners.
            val radius = 0f
            shape.cornerRadii = floatArrayOf(
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius)
            shape.setColor(Color.parseColor("#77000000"))
            adLabelContainer.background = shape
            adSign.setTextColor(Color.WHITE)
            adLabelContainer.removeAllViews()
            adLabelContainer.addView(adSign)

            // When the activity is finishing, the ad is null or the container has another type,
            // the text and label are still applied but no view is bound.
            if (!activity.isFinishing && mNativeAd != null && container is UnifiedNativeAdView) {
                if(title != null) container.headlineView = title
                if(cta != null) container.callToActionView = cta
                if(icon != null) container.iconView = icon

                if (mediaContainer != null) {
                    // A fresh MediaView fills the media container and replaces any earlier child.
                    val mediaView = MediaView(activity)
                    mediaView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    mediaContainer.removeAllViews()
                    mediaContainer.addView(mediaView)
                    container.mediaView = mediaView
                }

                // Runs after the headline, call-to-action, icon and media views are assigned, so
                // the ad binds to those views.
                container.setNativeAd(mNativeAd)
            }
        }

        /**
         * Converts dp to px with the system density and truncates the result. At density 2.75,
         * toDp(5) gives 13 from 13.75. It reads the system resources, not the activity's
         * resources.
         */
        private fun toDp(dp: Int): Int {
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }

        /**
         * Counterpart for the Audience Network NativeAd, with the same layouts and styling. Here
         * the wrapper is a NativeAdLayout, and clicks are registered from a list of views instead
         * of by assigning view roles.
         */
        fun populateNativeFAd(activity: Activity, nativeContainer: RelativeLayout, nativeAdSettings: AdapterWithNative.NativeAdSettings, nativeAd: NativeAd, bigNative: Boolean = true) {
            nativeContainer.removeAllViews()

            val cInflater = activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            nativeContainer.visibility = View.VISIBLE
            val adView = if (bigNative) cInflater.inflate(R.layout.native_ad_item, null) else cInflater.inflate(R.layout.native_ad_item_small, null)
            val nativeAdView = NativeAdLayout(activity)
            nativeAdView.addView(adView)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            if(nativeAdSettings.radius) {
                val radius: Float = toDp(5).toFloat()
                shape.cornerRadii = floatArrayOf(
                        radius, radius,
                        radius, radius,
                        radius, radius,
                        radius, radius)
            }

            shape.setColor(ContextCompat.getColor(activity, nativeAdSettings.ctaBgdColor))
            if(nativeAdSettings.stroke) shape.setStroke(toDp(3), ContextCompat.getColor(activity, nativeAdSettings.ctaStrokeColor))

            nativeAdView.nativeCTA.background = shape
            nativeAdView.nativeCTA.setTextColor(ContextCompat.getColor(activity, nativeAdSettings.ctaTextColor))
            nativeAdView.nativeTitle.setTextColor(ContextCompat.getColor(activity, nativeAdSettings.titleColor))
            nativeAdView.setBackgroundColor(ContextCompat.getColor(activity, nativeAdSettings.bgdColor))

            // The title, call-to-action and media container become the clickable views passed to
            // registerViewForInteraction.
            val clickableViews = ArrayList<View>()
            nativeAdView.nativeTitle?.let { clickableViews.add(it) }
            nativeAdView.nativeCTA?.let { clickableViews.add(it) }
            nativeAdView.mediaContainer?.let { clickableViews.add(it) }

            prepareNativeFAdView(nativeAd, nativeAdView, null, nativeAdView.mediaContainer, nativeAdView.nativeTitle, nativeAdView.nativeCTA, nativeAdView.nativeAdLabelContainer, activity, nativeAdView.nativeMustIncludeContainer, clickableViews)

            nativeContainer.addView(nativeAdView)
        }

        /**
         * Puts the advertiser name in the title and adds an AdOptionsView to mustIncludeContainer.
         * It then registers the container, the media view and the clickable views with the ad.
         */
        private fun prepareNativeFAdView(mNativeAd: NativeAd?, container: View, icon: ImageView?, mediaContainer: RelativeLayout?, title: TextView?, cta: TextView?, adLabelContainer: RelativeLayout, activity: Activity, mustIncludeContainer: RelativeLayout, clickableViews: ArrayList<View>) {
            if(title != null) title.text = mNativeAd?.advertiserName
            if(cta != null) cta.text = mNativeAd?.adCallToAction
            val adSign = TextView(activity)
            adSign.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            adSign.text = activity.getString(R.string.ad_sign)
            val paddingDp = toDp(5)
            adSign.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            adSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            adSign.setTypeface(null, Typeface.BOLD)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            val radius = 0f
            shape.cornerRadii = floatArrayOf(
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius)
            shape.setColor(Color.parseColor("#77000000"))
            adLabelContainer.background = shape
            adSign.setTextColor(Color.WHITE)
            adLabelContainer.removeAllViews()
            adLabelContainer.addView(adSign)

            if (!activity.isFinishing && mNativeAd != null) {
                // The options view is added only for a NativeAdLayout container. For other
                // container types, registration below still runs.
                if(container is NativeAdLayout) {
                    val adOptionsView = AdOptionsView(activity, mNativeAd, container)
                    adOptionsView.setIconColor(Color.WHITE)
                    adOptionsView.setBackgroundColor(Color.parseColor("#77000000"))
                    mustIncludeContainer.removeAllViews()
                    mustIncludeContainer.addView(adOptionsView)
                }

                // Registration sits inside this branch, so without a media container the ad is
                // never registered for interaction.
                if (mediaContainer != null) {
                    val mediaView = com.facebook.ads.MediaView(activity)
                    mediaView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    mediaContainer.removeAllViews()
                    mediaContainer.addView(mediaView)

                    // populateNativeFAd passes a null icon, so from there the overload without an
                    // icon runs.
                    if(icon != null) {
                        mNativeAd.registerViewForInteraction(container, mediaView, icon, clickableViews)
                    } else {
                        mNativeAd.registerViewForInteraction(container, mediaView, clickableViews)
                    }
                }
            }
        }
    }
}
