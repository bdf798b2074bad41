package com.evreno.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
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

/**
 * A settings screen whose two buttons open web links and which shows one native ad. The ad is
 * tried from AdMob first and then from Facebook. It implements NativeAdsManager.Listener so that
 * onAdError and onAdsLoaded receive the result of the Facebook request made in loadFbNativeAd.
 */
class SettingsFragment : Fragment(), NativeAdsManager.Listener {

    /**
     * Holds the elapsedRealtime of the last accepted tap. Both buttons share it, so a tap on
     * either one blocks both for a second. For example, a tap on more apps at 10,000 ms followed
     * by privacy policy at 10,600 ms gives 600, which is not over 1000, so the second tap is
     * ignored.
     */
    private var mLastClick: Long = 0
    /**
     * Filled in by ads() before any loader starts, then handed to AdHelperManager by both the
     * AdMob path and the Facebook path.
     */
    private val nativeAdSettings = AdapterWithNative.NativeAdSettings()
    /**
     * Assigned only in loadFbNativeAd. onAdsLoaded reads it, and that callback comes from the
     * manager created there.
     */
    private lateinit var mNativeAdsManager: NativeAdsManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Setup runs here rather than in onCreateView because every init step calls requireView(),
     * which throws until the inflated view has been returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    //region Init
    private fun init() {
        // Fonts and click listeners are set before the ad request starts, so the screen is usable
        // while the ad loads.
        initFonts()
        openMoreApps()
        privacyPolicy()
        ads()
    }

    private fun initFonts() {
        val settingsName = requireView().findViewById<TextView>(R.id.settingsName)
        settingsName.typeface = MainActivity.mRobotoBold

        val moreAppsText = requireView().findViewById<TextView>(R.id.moreAppsText)
        moreAppsText.typeface = MainActivity.mRobotoRegular

        val privacyPolicyText = requireView().findViewById<TextView>(R.id.privacyPolicyText)
        privacyPolicyText.typeface = MainActivity.mRobotoRegular
    }

    private fun openMoreApps() {
        val moreAppBtn = requireView().findViewById<ImageView>(R.id.moreAppsBtn)
        moreAppBtn.setOnClickListener {
            // Debounces taps: a click counts only if more than 1000 ms have passed since the last
            // accepted tap on either button.
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {
                mLastClick = SystemClock.elapsedRealtime()

                val moreAppsUrl = getString(R.string.moreAppsUrl)
                // Only a non-empty URL is turned into an ACTION_VIEW intent.
                if (moreAppsUrl.isNotEmpty()) {
                    try {
                        // If no installed app can handle the intent, startActivity throws; the
                        // catch swallows it and the tap does nothing.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsUrl)))
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    private fun privacyPolicy() {
        val privacyPolicyBtn = requireView().findViewById<ImageView>(R.id.privacyPolicyBtn)
        privacyPolicyBtn.setOnClickListener {
            // Uses the same shared mLastClick as the more apps button, so the one-second window
            // covers both buttons.
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {
                mLastClick = SystemClock.elapsedRealtime()

                val url = getString(R.string.privacy_policy_url)
                if (url.isNotEmpty()) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Any exception here, such as no browser being available, is caught below
                        // and ignored.
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
    //endregion

    //region Ads
    private fun ads() {
        // The two booleans are read from resources now. The colour fields receive resource IDs,
        // not resolved colour ints.
        nativeAdSettings.radius = resources.getBoolean(R.bool.nativeHomeCtaRadius)
        nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeHomeCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeFragmentCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeFragmentCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFragmentTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeFragmentCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeFragmentBgdColor

        // Called only after nativeAdSettings is complete, because the loader callbacks pass that
        // object on.
        refreshNativeAd()
    }

    private fun refreshNativeAd() {
        // Builds an AdMob loader for the ad unit ID taken from the adMob_native_home_activity
        // string.
        val builder: AdLoader.Builder =
            AdLoader.Builder(requireContext(), getString(R.string.adMob_native_home_activity))
        // The loaders answer later, so each callback below leaves the screen alone once the
        // fragment's view is gone.
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            if (view == null) return@forUnifiedNativeAd
            // Delegates layout and binding of the loaded ad into nativeContainer, styled with
            // nativeAdSettings.
            AdHelperManager
                .populateNativeAd(
                    requireActivity(),
                    requireView().findViewById(R.id.nativeContainer),
                    nativeAdSettings,
                    unifiedNativeAd,
                    false
                )
        }

        // The listener splits the two outcomes: a failure starts the Facebook request, a success
        // makes the container visible.
        val adLoader: AdLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // Fall back to a Facebook native ad
                if (view != null) loadFbNativeAd()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()

                // Safe calls are used here because the fragment's view may already be destroyed
                // when the ad arrives.
                view?.findViewById<RelativeLayout>(R.id.nativeContainer)?.visibility =
                    View.VISIBLE
            }
        })
            .build()

        // Starts one asynchronous request. Its results reach the callbacks above after this method
        // has returned.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun populateNativeAd(unifiedNativeAd: UnifiedNativeAd) {
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).removeAllViews()
        val inflater = requireContext().applicationContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.VISIBLE
        val adView = inflater.inflate(R.layout.native_ad_item_small, null) as UnifiedNativeAdView
        adView.setNativeAd(unifiedNativeAd)

        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE

        // Rounded corners are applied only when the nativeHomeCtaRadius flag is set. All eight
        // radii, two per corner, use the same 5 dp value.
        if (resources.getBoolean(R.bool.nativeHomeCtaRadius)) {
            val valuePx = getPx(5).toFloat()
            gradientDrawable.cornerRadii = floatArrayOf(
                valuePx,
                valuePx,
                valuePx,
                valuePx,
                valuePx,
                valuePx,
                valuePx,
                valuePx
            )
        }

        gradientDrawable.setColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.nativeHomeCtaBgdColor
            )
        )

        // A 5 dp stroke in nativeHomeCtaStrokeColor is added only when the nativeHomeCtaStroke
        // flag is set.
        if (resources.getBoolean(R.bool.nativeHomeCtaStroke))
            gradientDrawable.setStroke(
                getPx(5),
                ContextCompat.getColor(
                    requireContext(),
                    R.color.nativeHomeCtaStrokeColor
                )
            )

        adView.findViewById<AutoResizeTextView>(R.id.nativeCTA).background = gradientDrawable
        adView.findViewById<AutoResizeTextView>(R.id.nativeCTA).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.nativeFragmentCtaTextColor
            )
        )
        adView.findViewById<AutoResizeTextView>(R.id.nativeTitle).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.nativeFragmentTitleColor
            )
        )

        adView.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.nativeFragmentBgdColor
            )
        )

        // There is no icon view in this layout, so null is passed for nativeIcon and the icon
        // binding is skipped.
        prepareNativeAdView(
            unifiedNativeAd,
            adView,
            null,
            adView.findViewById(R.id.mediaContainer),
            adView.findViewById(R.id.nativeTitle),
            adView.findViewById(R.id.nativeCTA),
            adView.findViewById(R.id.nativeAdLabelContainer)
        )
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).addView(adView)
    }

    private fun prepareNativeAdView(
        unifiedNativeAd: UnifiedNativeAd?, parent: View, nativeIcon: ImageView?,
        mediaContainer: RelativeLayout?, nativeTitle: TextView?,
        nativeCta: TextView?,
        adLabelContainer: RelativeLayout
    ) {
        nativeTitle?.text = unifiedNativeAd?.headline
        nativeCta?.text = unifiedNativeAd?.callToAction
        // The "ad" label is built in code each time. removeAllViews below keeps the label
        // container to a single label.
        val adLabel = TextView(requireContext())
        adLabel.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        adLabel.text = getString(R.string.ad_sign)
        val padding = getPx(5)
        adLabel.setPadding(padding, padding, padding, padding)
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adLabel.setTypeface(null, Typeface.BOLD)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.cornerRadii =
            floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        gradientDrawable.setColor(Color.parseColor("#77000000"))
        adLabelContainer.background = gradientDrawable
        adLabel.setTextColor(Color.WHITE)
        adLabelContainer.removeAllViews()
        adLabelContainer.addView(adLabel)
        // If the activity is finishing, the label is added but the ad views are not registered.
        if (requireActivity().isFinishing) {
            return
        }
        // Views are bound only when there is an ad and the parent really is a UnifiedNativeAdView.
        // Each view is registered only if it was supplied.
        if (unifiedNativeAd != null && parent is UnifiedNativeAdView) {
            if (nativeTitle != null) parent.headlineView =
                nativeTitle
            if (nativeCta != null) parent.callToActionView =
                nativeCta
            if (nativeIcon != null) parent.iconView = nativeIcon
            if (mediaContainer != null) {
                // A fresh MediaView fills mediaContainer and replaces whatever the container held
                // before.
                val mediaView = MediaView(requireContext())
                mediaView.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                mediaContainer.removeAllViews()
                mediaContainer.addView(mediaView)
                parent.mediaView = mediaView
            }
            // setNativeAd runs after the headline, call-to-action and media views are assigned, so
            // it sees those registrations.
            parent.setNativeAd(unifiedNativeAd)
        }
    }

    private fun loadFbNativeAd() {
        // Creates a new manager that requests one ad. Each call replaces the previous manager held
        // in mNativeAdsManager.
        mNativeAdsManager = NativeAdsManager(
            requireContext(),
            getString(R.string.facebook_native_starting_activity),
            1
        )
        mNativeAdsManager.loadAds()
        mNativeAdsManager.setListener(this)
    }

    // Converts dp to pixels using the system display density
    private fun getPx(dp: Int): Int {
        val r = Resources.getSystem()
        // The result is truncated, not rounded. For example, 5 dp at density 2.75 gives 13.75,
        // which becomes 13 px.
        return (dp * r.displayMetrics.density).toInt()
    }
    //endregion

    //region Facebook native ad
    override fun onAdError(p0: AdError?) {
        // INVISIBLE hides the container but keeps its space in the layout. The safe calls cover a
        // view that is already gone.
        view?.findViewById<RelativeLayout>(R.id.nativeContainer)?.visibility =
            View.INVISIBLE
    }

    override fun onAdsLoaded() {
        // This callback can arrive after the view is destroyed. The early return prevents
        // requireView() from throwing.
        if (view == null) return
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.VISIBLE
        AdHelperManager
            .populateNativeFAd(
                requireActivity(),
                requireView().findViewById(R.id.nativeContainer),
                nativeAdSettings,
                mNativeAdsManager.nextNativeAd(),
                false
            )
    }
    //endregion
}
