/*
 * Shows one ringtone for trimming. A percent range bar sets startProc and endProc, and the crop
 * button turns them into frame numbers, writes those frames of mSoundFile over cropF and starts
 * CropActivity with a Ringtone that points at that file. onCreate puts up a loading dialog the
 * user cannot cancel, then starts CropRunnable on a new thread; until mSoundFile is set, crop does
 * nothing. Any started activity that answers RESULT_OK closes this screen. A banner fills the ad
 * container, and a second ad network is tried when the first fails.
 */
package com.evreno.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.evreno.R
import com.evreno.custom.rangeseekbar.RangeSeekBar
import com.evreno.custom.soundfile.SoundFile
import com.evreno.helpers.Constants
import com.evreno.models.Ringtone
import java.io.File

class EditSetShareActivity : AppCompatActivity() {

    /**
     * Read from the intent in onCreate and treated as non-null from then on.
     */
    var ringtone: Ringtone? = null
    /**
     * Working copy in tmp, filled by CropRunnable; the crop button writes the kept frames over it.
     */
    var cropF: File? = null
    var mSoundFile: SoundFile? = null
    var mAlertProgress: AlertDialog? = null
    var mSampleRate: Int = 0
    var mSamplesPerFrame: Int = 0
    /**
     * Elapsed-realtime milliseconds of the last crop click that got past the one-second guard;
     * starting at 0, the first click passes whenever more than a second has gone by since boot.
     */
    var mLastClick: Long = 0

    private lateinit var mAdView: RelativeLayout
    // The kept part in percent of the whole ringtone.
    private var startProc: Int = 0
    /**
     * Stays 100, like startProc stays 0, until the bar is first moved, so cropping with an
     * untouched bar keeps every frame.
     */
    private var endProc: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_set_share)
        // The intent must carry a Ringtone under this key; the cast to a non-null type throws
        // otherwise.
        ringtone = intent.getSerializableExtra(getString(R.string.ringtone_int)) as Ringtone
        val name = findViewById<TextView>(R.id.editSetShareName)!!
        name.text = ringtone!!.name
        name.typeface = MainActivity.mRobotoBold
        getBannerAd()
        initRange()
        findViewById<View>(R.id.editSetShareCrop)!!.setOnClickListener { crop() }
        val delete = findViewById<View>(R.id.editSetShareDelete)!!
        // Only saved ringtones are files of the app that may be deleted.
        delete.visibility = if (ringtone!!.fromPath) View.VISIBLE else View.GONE
        delete.setOnClickListener(DeleteButtonListener(this))
        // The dialog is shown before the thread starts, so nothing on the screen can be touched
        // while the sound is being prepared.
        setProgress()
        Thread(CropRunnable(this)).start()
    }

    private fun initRange() {
        val range = findViewById<RangeSeekBar<Int>>(R.id.editSetShareRange)!!
        // With bounds 0..100 the listener's values, rounded to whole numbers by the bar, are
        // percents of the ringtone's length.
        range.setRangeValues(0, 100)
        range.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener {
            override fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>, minValue: Int, maxValue: Int, move: Boolean) {
                // The listener fires on every move and on release, so both fields follow the
                // finger even if it never lifts before crop is tapped.
                startProc = minValue
                endProc = maxValue
            }
        })
    }

    /**
     * Writes the chosen frames over cropF and hands that copy to CropActivity, which sets, shares
     * and saves it.
     */
    private fun crop() {
        // Clicks within 1000 ms of the last accepted one are ignored, so a double tap cannot write
        // the file twice or start two CropActivity screens.
        if (SystemClock.elapsedRealtime() - mLastClick <= 1000) return
        mLastClick = SystemClock.elapsedRealtime()
        // mLastClick is already updated here, so a click while the sound is still loading also
        // starts the one-second window.
        val sound = mSoundFile ?: return
        // Example: 44 frames of 1024 samples at 44100 Hz give 45056 / 44100, about 1.0217 s; with
        // 20 and 80 percent, startFrame = secondToFrames(0.2043) = 9 and endFrame =
        // secondToFrames(0.8174) = 35.
        val seconds = 1.0 * sound.numFrames * sound.samplesPerFrame / sound.sampleRate
        val startFrame = secondToFrames(seconds * startProc / 100)
        val endFrame = secondToFrames(seconds * endProc / 100)
        val file = cropF!!
        // The third argument is a count, so 35 - 9 = 26 frames are kept; equal percents give a
        // count of 0.
        sound.WriteFile(file, startFrame, endFrame - startFrame)
        // fromPath is true because the cropped copy is a file the app wrote.
        val cropped = Ringtone(ringtone!!.name, fromPath = true)
        cropped.pathSong = file.absolutePath
        // The request code does not matter on return, since onActivityResult checks only the
        // result code.
        startActivityForResult(Intent(this, CropActivity::class.java).putExtra(getString(R.string.cropped_int), cropped), Constants.FINISH)
    }

    /**
     * Converts seconds to frames, rounding to the nearest frame, as EffectActivity does.
     */
    private fun secondToFrames(seconds: Double): Int {
        // Adding 0.5 before the truncating toInt rounds to the nearest frame: 0.2043 s at 44100 Hz
        // and 1024 samples per frame is 8.80 frames, and 9.30 truncates to 9. mSampleRate and
        // mSamplesPerFrame must hold the loaded sound's values before crop runs.
        return (1.0 * seconds * mSampleRate / mSamplesPerFrame + 0.5).toInt()
    }

    private fun setProgress() {
        val linear = LinearLayout(this)
        linear.gravity = Gravity.CENTER
        linear.setPadding(30, 30, 30, 30)
        val text = TextView(this)
        text.text = getString(R.string.loading)
        text.textSize = 20f
        linear.addView(ProgressBar(this))
        linear.addView(text)
        mAlertProgress = AlertDialog.Builder(this, R.style.CustomDialogTheme).setCancelable(false).setView(linear).create()
        mAlertProgress?.show()
    }

    private fun getBannerAd() {
        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = getString(R.string.bannerID)
        mAdView = findViewById<RelativeLayout>(R.id.editSetShareActivityBanner)!!
        mAdView.addView(adView)
        mAdView.gravity = Gravity.CENTER_HORIZONTAL
        adView.loadAd(AdRequest.Builder().build())
        adView.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // fall back to a Facebook banner when AdMob fails
                mAdView.removeAllViews()
                val fbView = com.facebook.ads.AdView(applicationContext, getString(R.string.facebook_banner_share_activity), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                fbView.setAdListener(BannerAdListener())
                fbView.loadAd()
                mAdView.addView(fbView)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CropActivity answers RESULT_OK once the cropped copy is saved.
        if (resultCode == Activity.RESULT_OK) finish()
    }
}
