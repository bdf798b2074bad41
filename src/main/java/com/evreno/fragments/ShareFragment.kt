/*
 * Builds a share screen whose image buttons each hand the host activity to a ShareManager call for
 * one messaging app, plus a native ad slot in nativeContainer. After the view exists, init sets
 * typefaces, attaches the click listeners and starts the ad load. An AdMob native request goes
 * first; if it fails, a Facebook NativeAdsManager asking for one ad is created, with this fragment
 * as its listener. All share buttons share one click timestamp, so taps across different buttons
 * are throttled together. Ad callbacks can arrive after the view is destroyed, so each one checks
 * the view before touching it.
 */
package com.evreno.fragments

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.facebook.ads.AdError
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.adapters.AdapterWithNative
import com.evreno.custom.AutoResizeTextView
import com.evreno.helpers.AdHelperManager
import com.evreno.helpers.ShareManager

class ShareFragment : Fragment(), NativeAdsManager.Listener {

    /**
     * Time of the last accepted share tap, from SystemClock.elapsedRealtime, which counts from
     * boot and does not jump when the wall clock changes. Starting at 0 means the first tap after
     * boot time passes 300 ms is always accepted.
     */
    private var mLastClick: Long = 0
    /**
     * Filled once in ads() and passed to both AdHelperManager populate calls, so an AdMob ad and a
     * Facebook fallback ad get the same styling. The color fields hold resource ids, not resolved
     * color ints.
     */
    private val nativeAdSettings: AdapterWithNative.NativeAdSettings = AdapterWithNative.NativeAdSettings()
    /**
     * Assigned only in loadFbNativeAd, which runs only after an AdMob failure; onAdsLoaded reads
     * it, and that callback comes only from the manager created there.
     */
    private lateinit var mNativeAdsManager: NativeAdsManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because every helper looks its views up through
        // requireView(), which throws before the view is returned.
        init()
    }

    private fun init(){
        setFonts()
        buttons()
        ads()
    }

    private fun setFonts(){

        val shareText = requireView().findViewById<TextView>(R.id.shareText)
        // The header uses the bold face and every app label uses the regular one; both come from
        // MainActivity.
        shareText.typeface = MainActivity.mRobotoBold

        val instaText = requireView().findViewById<TextView>(R.id.instaText)
        instaText.typeface = MainActivity.mRobotoRegular

        val telegramText = requireView().findViewById<TextView>(R.id.telegramText)
        telegramText.typeface = MainActivity.mRobotoRegular

        val messengerText = requireView().findViewById<TextView>(R.id.messengerText)
        messengerText.typeface = MainActivity.mRobotoRegular

        val whatsAppText = requireView().findViewById<TextView>(R.id.whatsAppText)
        whatsAppText.typeface = MainActivity.mRobotoRegular

        val lineText = requireView().findViewById<TextView>(R.id.lineText)
        lineText.typeface = MainActivity.mRobotoRegular

        val viberText = requireView().findViewById<TextView>(R.id.viberText)
        viberText.typeface = MainActivity.mRobotoRegular

        val twitterText = requireView().findViewById<TextView>(R.id.twitterText)
        twitterText.typeface = MainActivity.mRobotoRegular

    }

    /**
     * Each call looks up one ImageView and sets its click listener; the seven listeners differ
     * only in which ShareManager method they call.
     */
    private fun buttons(){

        instagram()
        telegram()
        messenger()
        whatsapp()
        line()
        viber()
        twitter()

    }

    private fun instagram(){

        val instaBtn = requireView().findViewById<ImageView>(R.id.instaBtn)

        // Every share listener follows this pattern: check the shared timestamp, record the new
        // time, then pass the host activity to ShareManager.
        instaBtn.setOnClickListener {

            // A tap counts only if more than 300 ms have passed since the last accepted tap on any
            // share button. With an accepted tap at 10000 ms, a tap at 10250 gives 250 and is
            // ignored without updating mLastClick; a tap at 10301 gives 301 and is accepted.
            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                // The time is stored before the share call, so taps arriving while that call runs
                // already see the new timestamp.
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareInstagram(activity!!)
            }

        }

    }

    private fun telegram(){

        val telegramBtn = requireView().findViewById<ImageView>(R.id.telegramBtn)

        telegramBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareTelegram(activity!!)
            }

        }

    }

    private fun messenger(){

        val messengerBtn = requireView().findViewById<ImageView>(R.id.messengerBtn)

        messengerBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareMessenger(activity!!)
            }

        }

    }

    private fun whatsapp(){

        val whatsAppBtn = requireView().findViewById<ImageView>(R.id.whatsAppBtn)

        whatsAppBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareWhatsApp(activity!!)
            }

        }

    }

    private fun line(){

        val lineBtn = requireView().findViewById<ImageView>(R.id.lineBtn)

        lineBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareLine(activity!!)
            }

        }

    }

    private fun twitter(){

        val twitterBtn = requireView().findViewById<ImageView>(R.id.twitterBtn)

        twitterBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareTwitter(activity!!)
            }

        }

    }

    private fun viber(){

        val viberBtn = requireView().findViewById<ImageView>(R.id.viberBtn)

        viberBtn.setOnClickListener {

            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                ShareManager.shareViber(activity!!)
            }

        }

    }

    private fun ads(){

        // The radius and stroke switches reuse the home screen's boolean resources, while the
        // colors come from the fragment-specific color resources.
        nativeAdSettings.radius = resources.getBoolean(R.bool.nativeHomeCtaRadius)
        nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeHomeCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeFragmentCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeFragmentCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFragmentTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeFragmentCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeFragmentBgdColor

        // Called once per view creation; nothing here schedules a reload, so each new view makes
        // exactly one AdMob request.
        refreshNativeAd()

    }

    private fun refreshNativeAd() {
        // The ad unit id is read from string resources, and the fragment's context is used for the
        // loader.
        val builder = AdLoader.Builder(context, getString(R.string.adMob_native_home_activity))
        // The loaders answer later, so each callback below leaves the screen alone once the
        // fragment's view is gone.
        builder.forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
            if (view == null) return@forUnifiedNativeAd
            // Fills the nativeContainer of the still-live view with the AdMob ad, styled by the
            // shared nativeAdSettings.
            AdHelperManager.populateNativeAd(activity!!, requireView().findViewById(R.id.nativeContainer), nativeAdSettings, unifiedNativeAd, false)
        }
        // The listener reports load success or failure. Content arrives through the
        // forUnifiedNativeAd callback above, so showing the container and filling it happen in
        // separate callbacks.
        val adLoader: AdLoader = builder.withAdListener(object : AdListener() {
            // Fall back to the Facebook native ad when AdMob has nothing to show
            override fun onAdFailedToLoad(errorCode: Int) {
                // The view check stops a fallback request from starting for a fragment whose
                // screen is already gone.
                if (view != null) loadFbNativeAd()
            }
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The safe call makes this a no-op when the view was destroyed before the load
                // finished.
                val nativeContainer = view?.findViewById<RelativeLayout>(R.id.nativeContainer)
                nativeContainer?.visibility = View.VISIBLE
            }
        }).build()
        // The request is a default AdRequest with no extra targeting.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun populateNativeAd(unifiedNativeAd: UnifiedNativeAd) {
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).removeAllViews()

        val inflater = context?.applicationContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val nativeContainer = requireView().findViewById<RelativeLayout>(R.id.nativeContainer)
        nativeContainer.visibility = View.VISIBLE
        val adView = inflater.inflate(R.layout.native_ad_item_small, null) as UnifiedNativeAdView
        adView.setNativeAd(unifiedNativeAd)

        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        if (resources.getBoolean(R.bool.nativeHomeCtaRadius)) {
            val radius: Float = getPx(5).toFloat()
            drawable.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        }
        drawable.setColor(ContextCompat.getColor(context!!, R.color.nativeHomeCtaBgdColor))
        if (resources.getBoolean(R.bool.nativeHomeCtaStroke)) {
            drawable.setStroke(getPx(5), ContextCompat.getColor(context!!, R.color.nativeHomeCtaStrokeColor))
        }
        val cta = adView.findViewById<AutoResizeTextView>(R.id.nativeCTA)
        cta.background = drawable

        val ctaTextView = adView.findViewById<AutoResizeTextView>(R.id.nativeCTA)
        ctaTextView.setTextColor(ContextCompat.getColor(context!!, R.color.nativeHomeCtaTextColor))

        val titleColorView = adView.findViewById<AutoResizeTextView>(R.id.nativeTitle)
        titleColorView.setTextColor(ContextCompat.getColor(context!!, R.color.nativeHomeTitleColor))

        var mediaContainer = adView.findViewById<RelativeLayout>(R.id.mediaContainer)
        val titleView = adView.findViewById<AutoResizeTextView>(R.id.nativeTitle)
        val ctaView = adView.findViewById<AutoResizeTextView>(R.id.nativeCTA)
        var adLabelContainer = adView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)

        prepareNativeAdView(unifiedNativeAd, adView, null, mediaContainer, titleView, ctaView, adLabelContainer)

        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).addView(adView)
    }

    private fun prepareNativeAdView(unifiedNativeAd: UnifiedNativeAd?, container: View, iconContainer: ImageView?,
                                    mediaContainer: RelativeLayout?, titleContainer: TextView?,
                                    ctaContainer: TextView?, adLabelContainer: RelativeLayout) {
        if (titleContainer != null)
            titleContainer.text = unifiedNativeAd?.headline
        if (ctaContainer != null)
            ctaContainer.text = unifiedNativeAd?.callToAction

        val adLabel = TextView(context)
        adLabel.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        adLabel.text = getString(R.string.ad_sign)
        val ADS_LABEL_PADDING = getPx(5)
        adLabel.setPadding(ADS_LABEL_PADDING, ADS_LABEL_PADDING,
                ADS_LABEL_PADDING, ADS_LABEL_PADDING)
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adLabel.setTypeface(null, Typeface.BOLD)
        val adLabelDrawable = GradientDrawable()
        adLabelDrawable.shape = GradientDrawable.RECTANGLE
        adLabelDrawable.cornerRadii = floatArrayOf(0F, 0F, 0F,
                0F, 0F, 0F, 0F, 0F)
        adLabelDrawable.setColor(Color.parseColor("#77000000"))
        adLabelContainer.background = adLabelDrawable
        adLabel.setTextColor(Color.WHITE)
        adLabelContainer.removeAllViews()
        adLabelContainer.addView(adLabel)

        if (!activity!!.isFinishing && unifiedNativeAd != null && container is UnifiedNativeAdView) {
            titleContainer?.let {
                container.headlineView = it
            }
            ctaContainer?.let {
                container.callToActionView = it
            }
            iconContainer?.let {
                container.iconView = iconContainer
            }
            mediaContainer?.let {
                val media = MediaView(context)
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                media.layoutParams = params
                mediaContainer.removeAllViews()
                mediaContainer.addView(media)
                container.mediaView = media
            }
            container.setNativeAd(unifiedNativeAd)
        }
    }

    private fun loadFbNativeAd() {
        // The trailing 1 asks the manager for a single ad, which matches onAdsLoaded taking one ad
        // with nextNativeAd.
        mNativeAdsManager = NativeAdsManager(context, getString(R.string.facebook_native_starting_activity), 1)
        mNativeAdsManager.loadAds()
        // The fragment itself is the listener, so onAdsLoaded and onAdError below are the Facebook
        // callbacks.
        mNativeAdsManager.setListener(this)
    }

    private fun getPx(dp: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    /**
     * Reached only for the Facebook fallback. The container is made INVISIBLE rather than GONE, so
     * it keeps its space in the layout.
     */
    override fun onAdError(adError: AdError?) {
        // The safe call covers an error that arrives after the view is destroyed.
        val nativeContainer = view?.findViewById<RelativeLayout>(R.id.nativeContainer)
        nativeContainer?.visibility = View.INVISIBLE
    }

    override fun onAdsLoaded() {
        // Returns early when the view is gone, so requireView() below cannot throw.
        if (view == null) return
        val nativeContainer = requireView().findViewById<RelativeLayout>(R.id.nativeContainer)
        nativeContainer.visibility = View.VISIBLE
        // Takes the next ad from the manager created in loadFbNativeAd and hands it, with the same
        // settings used for AdMob, to AdHelperManager's Facebook populate method.
        AdHelperManager.populateNativeFAd(activity!!, requireView().findViewById(R.id.nativeContainer), nativeAdSettings, mNativeAdsManager.nextNativeAd(), false)
    }

}
