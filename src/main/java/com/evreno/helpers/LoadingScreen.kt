/*
 * Covers the current activity's content with a loading overlay that shows a percentage while a
 * start interstitial loads, and then shows the ad. AdMob is asked first and Facebook is the
 * fallback. Whichever ad loads cancels the countdown and, after a one-second delay, is shown by
 * the runnable. If the countdown runs out first, the overlay is removed; closing either ad also
 * removes it, and each of these exits clears MainActivity.loadingScreen. Each call to
 * initStartInterstitial replaces the activity, overlay, ads and timer held in the fields.
 */
package com.evreno.helpers

import android.app.Activity
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.evreno.R
import com.evreno.activities.MainActivity

class LoadingScreen {

    private lateinit var activity: Activity

    private lateinit var loadingScreen: View

    private lateinit var mInterstitialAdFacebook: com.facebook.ads.InterstitialAd

    private lateinit var interstitialAD: InterstitialAd
    /**
     * Longest wait in milliseconds, read from resources before the timer is built; it is also the
     * denominator of the progress percentage.
     */
    var maxTime: Long = 0
    private lateinit var timer: CountDownTimer
    private lateinit var progressTv: TextView
    private var isPaused: Boolean = false
    private lateinit var rootView: ViewGroup

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    private val handler = Handler()

    fun initStartInterstitial(newActivity: Activity) {
        activity = newActivity
        loadingScreen = View.inflate(activity, R.layout.loading, null)

        isPaused = false
        rootView = activity.window.decorView.findViewById(android.R.id.content)

        rootView.addView(loadingScreen)

        // Looked up only after the overlay is attached to the content view, so a view with this id
        // inside the overlay can be found.
        progressTv = activity.findViewById(R.id.progress)
        MobileAds.initialize(activity, activity.getString(R.string.AdMobAppID))

        interstitialAD = InterstitialAd(activity)
        interstitialAD.adUnitId = activity.getString(R.string.interstitialIDStart)
        interstitialAD.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Stops the countdown so its onFinish cannot remove the overlay while the ad is
                // about to be shown.
                timer.cancel()
                showInterstitial()
            }

            // Fall back to the Facebook interstitial when AdMob has nothing to show
            override fun onAdFailedToLoad(errorCode: Int) {
                mInterstitialAdFacebook.loadAd()
            }

            override fun onAdClosed() {
                rootView.removeView(loadingScreen)
                MainActivity.loadingScreen = false
            }
        }
        mInterstitialAdFacebook = com.facebook.ads.InterstitialAd(
            activity,
            activity.getString(R.string.facebook_finish_interstitial_share_activity)
        )
        mInterstitialAdFacebook.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(p0: Ad?) {

            }

            override fun onAdLoaded(p0: Ad?) {
                timer.cancel()
                showInterstitial()
            }

            override fun onAdClicked(p0: Ad?) {

            }

            override fun onLoggingImpression(p0: Ad?) {

            }

            override fun onInterstitialDismissed(p0: Ad?) {
                rootView.removeView(loadingScreen)
                MainActivity.loadingScreen = false
            }

            override fun onError(p0: Ad?, p1: AdError?) {
                MainActivity.loadingScreen = false
            }

        })
        // The listeners above read timer, which is assigned only below, so they rely on load
        // results arriving after this method returns.
        interstitialAD.loadAd(AdRequest.Builder().build())
        maxTime = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis).toLong()
        timer = object : CountDownTimer(maxTime, 100L) {
            override fun onTick(millisUntilFinished: Long) {
                // With maxTime 5000 and 3000 ms left, (5000 - 3000) / 5000 * 100 gives 40, shown
                // as "40/100%"; when less than 500 ms is left, the value is forced to 100.
                var percents =
                    ((((maxTime - millisUntilFinished).toFloat() / maxTime) * 100)).toInt()
                if (millisUntilFinished < 500) percents = 100

                progressTv.text = "$percents/100%"
            }

            override fun onFinish() {
                rootView.removeView(loadingScreen)
                MainActivity.loadingScreen = false
            }
        }
        timer.start()

    }

    /**
     * Called by both ads' load listeners; while paused, no show is scheduled.
     */
    private fun showInterstitial() {
        progressTv.text = "100/100%"
        if (!isPaused)
            handler.postDelayed(
                showStartInterstitialRunnable,
                1000L
            )
    }

    // Shows whichever interstitial has loaded, or drops the loading overlay if the activity is gone or paused
    private val showStartInterstitialRunnable = Runnable {
        if (!activity.isFinishing && !isPaused) {
            if (interstitialAD.isLoaded) interstitialAD.show()
            else if (mInterstitialAdFacebook.isAdLoaded) mInterstitialAdFacebook.show()
        } else rootView.removeView(loadingScreen)
    }
}
