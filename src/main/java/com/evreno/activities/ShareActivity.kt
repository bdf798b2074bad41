/*
 * Shows a screen for sending one ringtone to six messaging apps, with a banner ad above. onCreate
 * inflates the layout, then init sets up the ad, applies typefaces, reads the Ringtone from the
 * launching intent and wires the buttons, so the ringtone is set before any click can run. Each
 * button handler passes either the ringtone's file path or its raw resource to the matching
 * ShareManager call. All handlers share one timestamp, so a tap on any button blocks taps on every
 * button for 300 ms. The ad slot tries an AdMob banner first and swaps in a Facebook banner if
 * that fails.
 */
package com.evreno.activities

import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.evreno.R
import com.evreno.helpers.ShareManager
import com.evreno.models.Ringtone

class ShareActivity : AppCompatActivity() {

    /**
     * Time of the last accepted share tap in elapsedRealtime milliseconds; starting at 0 keeps the
     * first tap from being blocked.
     */
    private var mLast: Long = 0

    /**
     * Filled once by initRingtone; every click handler dereferences it with !!, so it relies on
     * init having run first.
     */
    private var ringtone: Ringtone? = null

    private lateinit var mAdView: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        init()
    }

    private fun init() {
        // initRingtone must stay ahead of any click, which it does because buttons only attaches
        // listeners after it.
        adMob()
        initFonts()
        initRingtone()
        buttons()
    }

    private fun adMob() {
        // mAdView is the RelativeLayout container that holds whichever banner is shown.
        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = getString(R.string.bannerID)
        // The banner slot from the layout; the Facebook fallback later reuses this same container.
        mAdView = findViewById(R.id.shareActivityBanner)
        mAdView.addView(adView)
        mAdView.gravity = Gravity.CENTER_HORIZONTAL
        val adRequest = AdRequest.Builder()
            .build()
        adView.loadAd(adRequest)
        adView.adListener = object : AdListener() {
            // On any AdMob failure the AdMob view is cleared out and a 50 dp Facebook banner is
            // loaded into the same slot, so only one banner is ever attached at a time.
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                // Fall back to a Facebook banner in the same container
                mAdView.removeAllViews()

                val fbView = com.facebook.ads.AdView(
                    applicationContext,
                    getString(R.string.facebook_banner_id),
                    com.facebook.ads.AdSize.BANNER_HEIGHT_50
                )
                fbView.setAdListener(object : com.facebook.ads.AdListener {
                    override fun onAdClicked(p0: Ad?) {

                    }

                    override fun onAdLoaded(p0: Ad?) {

                    }

                    override fun onError(p0: Ad?, p1: AdError?) {

                    }

                    override fun onLoggingImpression(p0: Ad?) {

                    }
                })
                fbView.loadAd()
                mAdView.addView(fbView)
            }
        }
    }

    private fun initFonts() {
        val shareText: TextView = findViewById(R.id.shareText)
        // Typefaces come from static fields on MainActivity, so that screen must have loaded them
        // before this one opens; the title is bold and the six app labels regular.
        shareText.typeface = MainActivity.mRobotoBold

        val telegramText: TextView = findViewById(R.id.telegramText)
        telegramText.typeface = MainActivity.mRobotoRegular

        val messengerText: TextView = findViewById(R.id.messengerText)
        messengerText.typeface = MainActivity.mRobotoRegular

        val skypeText: TextView = findViewById(R.id.skypeText)
        skypeText.typeface = MainActivity.mRobotoRegular

        val whatsAppText: TextView = findViewById(R.id.whatsAppText)
        whatsAppText.typeface = MainActivity.mRobotoRegular

        val lineText: TextView = findViewById(R.id.lineText)
        lineText.typeface = MainActivity.mRobotoRegular

        val viberText: TextView = findViewById(R.id.viberText)
        viberText.typeface = MainActivity.mRobotoRegular
    }

    private fun initRingtone() {
        // The key is the share_int string resource; casting to the non-null Ringtone type throws
        // if the extra is absent or null, so the caller has to put a Ringtone under that key.
        ringtone = intent.getSerializableExtra(getString(R.string.share_int)) as Ringtone
    }

    private fun buttons() {
        telegramBtn()
        messengerBtn()
        skypeBtn()
        whatsAppBtn()
        lineBtn()
        viberBtn()
    }

    private fun telegramBtn() {
        val telegramBtn = findViewById<ImageView>(R.id.telegramBtn)
        telegramBtn.setOnClickListener {
            // Example: with mLast at 1000, a tap at 1200 (200 ms later) is ignored, while one at
            // 1400 (400 ms) shares and moves mLast to 1400. Because mLast is shared, a quick tap
            // on another app's button is dropped too.
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                // fromPath chooses the source: the stored file path when true, otherwise the
                // bundled raw resource.
                if (ringtone!!.fromPath) {
                    ShareManager.shareTelegram(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareTelegram(this, ringtone!!.rawSong)
                }
            }
        }
    }

    private fun messengerBtn() {
        val messengerBtn = findViewById<ImageView>(R.id.messengerBtn)
        messengerBtn.setOnClickListener {
            // Same 300 ms guard and source choice as the Telegram handler; only the ShareManager
            // target differs.
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                if (ringtone!!.fromPath) {
                    ShareManager.shareMessenger(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareMessenger(this, ringtone!!.rawSong)
                }
            }
        }
    }

    private fun skypeBtn() {
        val skypeBtn = findViewById<ImageView>(R.id.skypeBtn)
        skypeBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                if (ringtone!!.fromPath) {
                    ShareManager.shareSkype(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareSkype(this, ringtone!!.rawSong)
                }
            }
        }
    }

    private fun whatsAppBtn() {
        val whatsAppBtn = findViewById<ImageView>(R.id.whatsAppBtn)
        whatsAppBtn.setOnClickListener {
            // Shares the single mLast with the other five handlers, so switching apps mid-burst
            // does not bypass the guard.
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                if (ringtone!!.fromPath) {
                    ShareManager.shareWhatsApp(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareWhatsApp(this, ringtone!!.rawSong)
                }
            }
        }
    }

    private fun lineBtn() {
        val lineBtn = findViewById<ImageView>(R.id.lineBtn)
        lineBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                if (ringtone!!.fromPath) {
                    ShareManager.shareLine(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareLine(this, ringtone!!.rawSong)
                }
            }
        }
    }

    private fun viberBtn() {
        val viberBtn = findViewById<ImageView>(R.id.viberBtn)
        viberBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLast > 300) {
                mLast = SystemClock.elapsedRealtime()
                // As in the other handlers, ringtone!! here depends on initRingtone having stored
                // a value.
                if (ringtone!!.fromPath) {
                    ShareManager.shareViber(this, ringtone!!.pathSong)
                } else {
                    ShareManager.shareViber(this, ringtone!!.rawSong)
                }
            }
        }
    }
}
