/*
 * Loads one recorded audio file named in the launching intent, then lets the user rename it, mark
 * it as a favourite, pick a crop range and switch audio effects on before playing or saving it.
 * init runs everything in a fixed order: getRecord stores the path and name, and doForCrop then
 * decodes that file on a background thread into frame counts and maxDuration. The range bar turns
 * percentages into milliseconds and frame indices, and play, stop and save work runs through
 * WorkTaskFmod on the thread pool, which calls the external FMOD functions. The public fmod*
 * methods expose the effect switches, slider values, playback range and loop flag, and take start,
 * stop, duration and save-finished notices. Flags such as play, crop, cropped and repeat, the
 * startProc/endProc percentages and the mHandler tickers are shared by all of these paths.
 */
package com.solmerel.voice.nw

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.adapters.AdapterWithNative
import com.evreno.adapters.EffectAdapter
import com.evreno.async.AsyncHelper
import com.evreno.custom.effects.ComponentCustomEffectItem
import com.evreno.custom.effects.HeaderCustomEffectItem
import com.evreno.custom.rangeseekbar.RangeSeekBar
import com.evreno.custom.soundfile.SoundFile
import com.evreno.helpers.FileManager
import com.evreno.models.Effect
import com.evreno.models.Ringtone
import com.evreno.models.RingtonePref

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_edit_record.*

import org.fmod.FMOD

class EffectActivity : AppCompatActivity() {

    /**
     * The recording being edited; the rename handler updates its name and pathSong, and every play
     * and save path reads pathSong.
     */
    var ringtone: Ringtone? = null
    /**
     * Built in cropRingtone's onFinish from cropF's path once the cropped audio has been written.
     */
    private var cropRingtone: Ringtone? = null
    /**
     * Decoded copy of the recording set by doForCrop; fmodFinishSaveing replaces it with the
     * effect render so the crop frames can be rescaled.
     */
    var mSoundFile: SoundFile? = null
    /**
     * Destination file for cropped audio, created in doForCrop from fileName; it stays null if
     * decoding throws first.
     */
    var cropF: File? = null

    private lateinit var mAdView: RelativeLayout
    private lateinit var manager: RecyclerView.LayoutManager
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var recView: RecyclerView? = null
    /**
     * Number of ticker steps that fit in mReset, set in fmodSoundStarted.
     */
    private var tickCount: Long = 100
    private var mAlertBuilder: AlertDialog.Builder? = null
    var mAlertProgress: AlertDialog? = null
    private var mProgress: ProgressBar? = null
    private var mLinear: LinearLayout? = null
    private var progressParams: LinearLayout.LayoutParams? = null
    private var textParams: LinearLayout.LayoutParams? = null
    private var mText: TextView? = null
    private var fileName: String? = null
    private var filePath: String? = null
    /**
     * True while playback is treated as running; the play button and fmodSoundStarted set it, and
     * every stop path clears it.
     */
    private var play: Boolean = false
    private var repeat: Boolean = false
    /**
     * True only while the crop panel is open; it selects cropRunnable over runnable and
     * full-length timing in fmodSoundStarted.
     */
    private var crop: Boolean = false
    private var favorite: Boolean = false
    private var edited: Boolean = false
    /**
     * Set once a crop range is committed, by the crop Done button or by moveSave; startSound, the
     * cancel button and fmodFinishSaveing read it.
     */
    private var cropped: Boolean = false
    /**
     * Length of the recording in ms; it starts from the decoded frames and is later overwritten by
     * fmodSoundStarted and fmodSoundDurationUpdated.
     */
    private var maxDuration: Int = 0
    /**
     * Bounds of the selected range in ms, computed from startProc and endProc when playback
     * starts.
     */
    private var mmStart: Int = 0
    private var mmEnd: Int = 0
    /**
     * Playback bounds as percentages, published through fmodGetStartPosition and
     * fmodGetEndPosition.
     */
    private var startPos: Float = 0f
    private var endPos: Float = 0f
    /**
     * Period of the progress tickers; tickCount is the selected span divided by this value.
     */
    private var delayMillis: Long = 500
    private var startCrop: Int = 0
    /**
     * Span in ms that the ticker covers, and also the period at which resetRunnable repeats. It
     * stays 0 until the first playback start.
     */
    private var mReset: Long = 0
    /**
     * Crop range as percentages from the range bar; 0 and 100 mean that no crop is selected.
     */
    private var startProc: Int = 0
    private var endProc: Int = 100
    /**
     * Created with the activity on the main thread, so every ticker posted here runs on the UI
     * thread.
     */
    private var mHandler: Handler = Handler()
    /**
     * Elapsed share of mReset, in percent, advanced by the tickers and mirrored on seekTimer.
     */
    private var playTime = 0.0
    private var percentPerTick = 0.0
    /**
     * Time of the last accepted click, shared by the play and favourite buttons.
     */
    private var mLastClick: Long = 0

    /**
     * Frame count of the decoded recording; it is the denominator when frame indices are rescaled
     * onto the render.
     */
    var mNumberFrames: Int = 0
    /**
     * Exclusive end frame of the crop; doForCrop sets it to mNumberFrames so that, with no crop,
     * the whole file is written.
     */
    var mEndFrame: Int = 0
    private var mStartFrame: Int = 0
    /**
     * Samples in each decoded frame, used by secondToFrames and maxDuration to convert between
     * time and frames.
     */
    var mSamplesPerFrame: Int = 0
    private var mStart: Int = 0
    private var mEnd: Int = 0
    /**
     * Effect groups shown in the list; each Effect holds a header item followed by its slider
     * items, and the order fixes the indices used by fmodEffectActive.
     */
    private var mCustomEffects: ArrayList<Any> = ArrayList()
    /**
     * Path the effect render is written to, built from the recording's name; fmodFinishSaveing
     * deletes it before cropping.
     */
    var renderPath: String = ""

    /**
     * Loads the native libraries when the activity is constructed, before onCreate, so the
     * external functions can resolve. Each pair has its own try, so a missing pair only logs.
     * Inside a pair, a failure of the first load skips the second.
     */
    init {

        try {
            System.loadLibrary("fmodD")
            System.loadLibrary("fmodstudioD")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("FMODERROR",e.toString())
        }

        try {
            System.loadLibrary("fmodL")
            System.loadLibrary("fmodstudioL")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("FMODERROR",e.toString())
        }

        try {
            System.loadLibrary("fmod")
            System.loadLibrary("fmodstudio")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("FMODERROR",e.toString())
        }

        try {
            System.loadLibrary("stlport_shared")
            System.loadLibrary("mylibrary")
        } catch (e: Exception) {
            Log.e("FMODERROR", e.toString())
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_record)
        // Layout must be set first, because init reaches the synthetic view properties of
        // activity_edit_record.
        init()
    }

    /**
     * getRecord has to run before doForCrop, which reads filePath and fileName, and initEffects
     * has to run before anything calls the effect lookups.
     */
    private fun init() {
        // Hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Pairs with FMOD.close in onDestroy.
        FMOD.init(this)
        adMob()
        initFonts()
        buttons()
        getRecord()

        initRange()
        initEffects()
        doForCrop()
        clearEditFocus()
        seekChange()

        // Drops any ticker or message still queued on the handler, so the screen starts with no
        // timers running.
        mHandler.removeCallbacksAndMessages(null)
    }

    private fun adMob() {
        getBannerAd()
        interstitialAd()
    }

    private fun interstitialAd() {
    }

    private fun clearEditFocus() {
        // The name field stays read-only until the edit button makes it focusable again.
        ringtoneName.isFocusable = false
    }

    private fun initFonts() {
        // The typefaces are static fields on MainActivity, so they must have been loaded before
        // this screen opens.
        ringtoneName.typeface = MainActivity.mRobotoBold
        ringtoneTimer.typeface = MainActivity.mRobotoMedium
        doneText.typeface = MainActivity.mRobotoBold
        cropText.typeface = MainActivity.mRobotoBold
        cancelText.typeface = MainActivity.mRobotoRegular
    }

    private fun getRecord() {
        // The path arrives as an intent extra; if it is missing, !! throws and the screen fails to
        // open.
        val recPath: String = intent.getStringExtra(getString(R.string.record_int))!!
        // Keeps the text after the last separator and drops the last four characters, so
        // "/d/record.wav" becomes "record".
        val sName = recPath.drop(recPath.lastIndexOf(File.separator) + 1).dropLast(4)
        fileName = sName
        filePath = recPath
        val rec = Ringtone(sName, true)
        rec.pathSong = recPath
        ringtone = rec
        ringtoneName.setText(ringtone!!.name)
    }

    /**
     * Converts milliseconds to "mm:ss", truncating partial seconds. 65432 ms is 65 s, which gives
     * "01:05". Minutes are not capped, so 3600000 ms shows as "60:00".
     */
    private fun getSeconds(time: Int): String {
        val sec: Long = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) % 60
        val min: Long = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) / 60
        val minutesText = if (min < 10) {
            "0$min"
        } else {
            min.toString()
        }
        val secondsText = if (sec < 10) {
            "0$sec"
        } else {
            sec.toString()
        }
        return "$minutesText:$secondsText"
    }

    /**
     * Same formatting as getSeconds for a Long input.
     */
    private fun getSecondsLong(time: Long): String {
        val sec: Long = TimeUnit.MILLISECONDS.toSeconds(time) % 60
        val min: Long = TimeUnit.MILLISECONDS.toSeconds(time) / 60
        val minutesText = if (min < 10) {
            "0$min"
        } else {
            min.toString()
        }
        val secondsText = if (sec < 10) {
            "0$sec"
        } else {
            sec.toString()
        }
        return "$minutesText:$secondsText"
    }

    /**
     * Same formatting for a Double; toLong truncates toward zero, so 4999.9 ms shows as "00:04".
     */
    private fun getSecondsDouble(time: Double): String {
        val sec: Long = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) % 60
        val min: Long = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) / 60
        val minutesText = if (min < 10) {
            "0$min"
        } else {
            min.toString()
        }
        val secondsText = if (sec < 10) {
            "0$sec"
        } else {
            sec.toString()
        }
        return "$minutesText:$secondsText"
    }

    private fun seekChange() {
        seekTimer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Updates the timer only while stopped. The bar value is a percent of mReset, so 50
            // with mReset 18000 shows 9000 ms as "00:09". Before the first playback mReset is 0,
            // so the timer always shows "00:00".
            override fun onProgressChanged(seek: SeekBar, value: Int, move: Boolean) {
                if (!play) {
                    val time = value * mReset / 100
                    Log.e("exceptionnew", "time: $time")
                    ringtoneTimer.text = getSeconds(time.toInt())
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {

            }

            override fun onStopTrackingTouch(seek: SeekBar) {

            }

        })
    }

    private fun initRange() {
        // Percent scale that matches the startProc and endProc defaults of 0 and 100.
        rangeSeekBarCrop.setRangeValues(0, 100)
        rangeSeekBarCrop.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener {
            // Only the thumb whose value changed is recomputed. Percentages are applied after
            // integer division by 100, so the remainder is dropped. With maxDuration 12345 and
            // startProc 50, mStart is 123 * 50 = 6150 ms rather than 6172. maxDuration comes from
            // the decoded frames until playback reports a duration.
            override fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>, minValue: Int, maxValue: Int, move: Boolean) {
                if (startProc != minValue) {
                    startProc = minValue
                    mStart = (maxDuration / 100) * startProc
                    // The start frame is measured forward from the beginning, using the rounding
                    // in secondToFrames.
                    mStartFrame = secondToFrames(mStart.toDouble() / 1000.0)
                    ringtoneTimer.text = getSeconds(mStart)
                }
                if (endProc != maxValue) {
                    endProc = maxValue
                    mEnd = (maxDuration / 100) * endProc
                    // The end frame is counted back from the last frame by the time left after
                    // mEnd. With a sample rate of 44100 and 1152 samples per frame, 45 ms left is
                    // 2 frames, so mEndFrame is mNumberFrames - 2.
                    mEndFrame = mNumberFrames - secondToFrames((maxDuration - mEnd).toDouble() / 1000.0)
                }
            }
        })
    }

    private fun initEffects() {
        // The list is built only while empty. Each header item's place among the headers becomes
        // its effect index (frequency 0 through chorus 10). The last argument of each slider item
        // is the property index matched by fmodGetPropertyValue, and the indices run 0 to 41 with
        // each used once.
        if (mCustomEffects.size == 0) {
            var list: ArrayList<Any> = ArrayList()
            var str = getString(R.string.frequency)
            list.add(HeaderCustomEffectItem(R.drawable.frequency_ic, str))
            str = getString(R.string.multiply)
            // The frequency group's only slider uses the highest property index, 41, even though
            // its group comes first.
            list.add(ComponentCustomEffectItem(str, 3.0f, .5f, 1.0f, 41))
            mCustomEffects.add(Effect(list))
            list = ArrayList()
            // Second header, so its checked state answers fmodEffectActive(1); its shift and size
            // sliders are properties 0 and 1.
            str = getString(R.string.pitch)
            list.add(HeaderCustomEffectItem(R.drawable.pitch_ic, str))
            str = getString(R.string.shift)
            list.add(ComponentCustomEffectItem(str, 2.0f, .5f, 1.0f, 0))
            str = getString(R.string.size)
            list.add(ComponentCustomEffectItem(str, 4096f, 256f, 1024f, 1))
            mCustomEffects.add(Effect(list))
            list = ArrayList()
            str = getString(R.string.high_pass)
            list.add(HeaderCustomEffectItem(R.drawable.high_pass_ic, str))
            str = getString(R.string.cutoff)
            list.add(ComponentCustomEffectItem(str, 22000f, 10f, 5000f, 2))
            str = getString(R.string.resonance)
            list.add(ComponentCustomEffectItem(str, 10f, 1f, 1f, 3))
            mCustomEffects.add(Effect(list))

            // Low pass repeats the high-pass sliders' labels and values but uses properties 4 and
            // 5, so the two filters stay separate.
            list = ArrayList()
            str = getString(R.string.low_pass)
            list.add(HeaderCustomEffectItem(R.drawable.low_pass_ic, str))
            str = getString(R.string.cutoff)
            list.add(ComponentCustomEffectItem(str, 22000f, 10f, 5000f, 4))
            str = getString(R.string.resonance)
            list.add(ComponentCustomEffectItem(str, 10f, 1f, 1f, 5))
            mCustomEffects.add(Effect(list))

            list = ArrayList()
            str = getString(R.string.echo)
            list.add(HeaderCustomEffectItem(R.drawable.echo_ic, str))
            str = getString(R.string.delay)
            list.add(ComponentCustomEffectItem(str, 5000f, 10f, 500f, 6))
            str = getString(R.string.dry_level)
            list.add(ComponentCustomEffectItem(str, 10f, -80f, 0f, 7))
            str = getString(R.string.feedback)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 50f, 8))
            str = getString(R.string.wet_level)
            list.add(ComponentCustomEffectItem(str, 10f, -80f, 0f, 9))
            mCustomEffects.add(Effect(list))

            // Inserting a group before this one would shift the header index of every later group,
            // flange included.
            list = ArrayList()
            str = getString(R.string.flange)
            list.add(HeaderCustomEffectItem(R.drawable.flange_ic, str))
            str = getString(R.string.depth)
            list.add(ComponentCustomEffectItem(str, 1f, 0.01f, 1f, 10))
            str = getString(R.string.mix)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 50f, 11))
            str = getString(R.string.feedback)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 50f, 12))
            mCustomEffects.add(Effect(list))

            list = ArrayList()
            str = getString(R.string.distortion)
            list.add(HeaderCustomEffectItem(R.drawable.distortion_ic, str))
            str = getString(R.string.level)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, .5f, 13))
            mCustomEffects.add(Effect(list))

            list = ArrayList()
            str = getString(R.string.tremolo)
            list.add(HeaderCustomEffectItem(R.drawable.tremolo_ic, str))
            str = getString(R.string.depth)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 1f, 14))
            str = getString(R.string.duty)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 0.5f, 15))
            str = getString(R.string.frequency)
            list.add(ComponentCustomEffectItem(str, 20f, 0.1f, 5f, 16))
            str = getString(R.string.phase)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 0f, 17))
            str = getString(R.string.shape)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 0f, 18))
            str = getString(R.string.skew)
            list.add(ComponentCustomEffectItem(str, 1f, -1f, 0f, 19))
            str = getString(R.string.spread)
            list.add(ComponentCustomEffectItem(str, 1f, -1f, 0f, 20))
            str = getString(R.string.square)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 0f, 21))
            mCustomEffects.add(Effect(list))

            // Normalize takes properties 22 to 24; the header is index 8 among the headers.
            list = ArrayList()
            str = getString(R.string.normalize)
            list.add(HeaderCustomEffectItem(R.drawable.normalize_ic, str))
            str = getString(R.string.fade_time)
            list.add(ComponentCustomEffectItem(str, 20000f, 0f, 5000f, 22))
            str = getString(R.string.max_amp)
            list.add(ComponentCustomEffectItem(str, 100000f, 1f, 1f, 23))
            str = getString(R.string.threshold)
            list.add(ComponentCustomEffectItem(str, 1f, 0f, 0.1f, 24))
            mCustomEffects.add(Effect(list))

            // The reverb group has the most sliders, properties 25 to 37 in a continuous run.
            list = ArrayList()
            str = getString(R.string.sfx_reverb)
            list.add(HeaderCustomEffectItem(R.drawable.sfx_ic, str))
            str = getString(R.string.decay_time)
            list.add(ComponentCustomEffectItem(str, 20000f, 100f, 1500f, 25))
            str = getString(R.string.density)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 100f, 26))
            str = getString(R.string.diffusion)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 100f, 27))
            str = getString(R.string.dry_level)
            list.add(ComponentCustomEffectItem(str, 20f, -80f, 0f, 28))
            str = getString(R.string.early_delay)
            list.add(ComponentCustomEffectItem(str, 300f, 0f, 20f, 29))
            str = getString(R.string.early_late_mix)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 50f, 30))
            str = getString(R.string.decay_hf_ratio)
            list.add(ComponentCustomEffectItem(str, 100f, 10f, 50f, 31))
            str = getString(R.string.hf_reference)
            list.add(ComponentCustomEffectItem(str, 20000f, 20f, 5000f, 32))
            str = getString(R.string.high_cut)
            list.add(ComponentCustomEffectItem(str, 20000f, 20f, 20000f, 33))
            str = getString(R.string.reverb_delay)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 40f, 34))
            str = getString(R.string.low_shelf_frequency)
            list.add(ComponentCustomEffectItem(str, 1000f, 20f, 250f, 35))
            str = getString(R.string.low_shelf_gain)
            list.add(ComponentCustomEffectItem(str, 12f, -36f, 0f, 36))
            str = getString(R.string.wet_level)
            list.add(ComponentCustomEffectItem(str, 20f, -80f, -6f, 37))
            mCustomEffects.add(Effect(list))

            // Last group: chorus is header index 10, and its sliders are properties 38 to 40.
            list = ArrayList()
            str = getString(R.string.chorus)
            list.add(HeaderCustomEffectItem(R.drawable.chorus_ic, str))
            str = getString(R.string.depth)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 3f, 38))
            str = getString(R.string.volume)
            list.add(ComponentCustomEffectItem(str, 100f, 0f, 50f, 39))
            str = getString(R.string.rate)
            list.add(ComponentCustomEffectItem(str, 20f, 0f, 0.8f, 40))
            mCustomEffects.add(Effect(list))

        }

        recView = effectRec.apply {
            // Colours and flags for native ad cells come from resources and are handed to the
            // adapter.
            val nativeAdSettings = AdapterWithNative.NativeAdSettings()
            nativeAdSettings.apply {
                radius = resources.getBoolean(R.bool.nativeRVCtaRadius)
                stroke = resources.getBoolean(R.bool.nativeRVCtaStroke)

                ctaBgdColor = ContextCompat.getColor(this@EffectActivity, R.color.nativeRecyclerCtaBGColor)
                ctaTextColor = ContextCompat.getColor(this@EffectActivity, R.color.nativeRecyclerCtaTextColor)

                titleColor = ContextCompat.getColor(this@EffectActivity, R.color.nativeRecyclerTitleColor)
                bgdColor = ContextCompat.getColor(this@EffectActivity, R.color.nativeRecyclerBgdColor)
                nativeContainerPaddingPercent = 0.01f
            }
            manager = LinearLayoutManager(this@EffectActivity, LinearLayoutManager.VERTICAL, false)
            // The adapter shares mCustomEffects itself, so changes made to the items in the list
            // are what the fmod lookups read.
            mAdapter = EffectAdapter(this@EffectActivity, mCustomEffects, object: EffectAdapter.EffectListener {
                override fun onCustomEffectSeekBarChanged(position: Int) {
                    // Any slider change marks the recording as edited.
                    edited = true
                }
            }, nativeAdSettings, false)
            layoutManager = manager
            adapter= mAdapter
        }
    }

    /**
     * Writes frames from mStartFrame up to mEndFrame into cropF, so a start of 100 and an end of
     * 400 writes 300 frames. If the first write throws, a WAV write of the same range is tried.
     * onFinish then names the result, moves it under the typed name and closes the screen with
     * RESULT_OK.
     */
    private fun cropRingtone() {
        AsyncHelper(object : AsyncHelper.AsyncHelperListener {
            override fun onStart() {
                // Playback is stopped before writing, so the file is not read and written at once.
                if (play) {
                    stopSound()
                    play = false
                }
            }

            override fun inProgress() {
                try {
                    mSoundFile?.WriteFile(cropF, mStartFrame, mEndFrame - mStartFrame)
                } catch (e: Exception) {
                    Log.e("exceptionnew", "Edit record activity error: $e")
                    // Fall back to writing a WAV file.
                    try {
                        mSoundFile?.WriteWAVFile(cropF, mStartFrame, mEndFrame - mStartFrame)
                    } catch (ex: Exception) {
                        Log.e("exceptionnew", "Edit record activity error: $ex")
                    }
                }
            }

            override fun onFinish() {
                if (mSoundFile != null) {
                    try {
                        val path = cropF?.absolutePath
                        // Takes the file name without its four-character extension and turns
                        // underscores into spaces, so "/d/My_clip.wav" becomes "My clip".
                        val name = cropF?.absolutePath?.drop(cropF?.absolutePath?.lastIndexOf(File.separator)!! + 1)?.dropLast(4)?.replace("_", " ")
                        cropRingtone = Ringtone(name!!, true)
                        cropRingtone?.pathSong = path!!
                        fileName = name
                        filePath = path
                        mAlertProgress?.dismiss()
                        // The crop output is stored under the name currently in the text field.
                        FileManager.moveCropWav(this@EffectActivity, cropRingtone?.pathSong!!, ringtoneName.text.toString())

                        setResult(Activity.RESULT_OK, Intent(this@EffectActivity, MainActivity::class.java))
                        finish()
                    } catch (e: Exception) {
                        Log.e("exceptionnew", "Error: $e")
                    }
                    Log.d("exceptionnew", "Created")

                } else {
                    // Without a decoded file nothing was written, so only the dialog is dismissed
                    // and the screen stays open.
                    Log.e("exceptionnew", "Some sort of error!")
                    mAlertProgress?.dismiss()
                }

            }
        }).execute()
    }

    /**
     * Shows the loading dialog, then decodes the file on the AsyncTask background executor. With
     * 1000 frames of 1152 samples at 44100 Hz, maxDuration is 1152000000 / 44100 = 26122 ms. The
     * multiplication starts from 1000L so the product does not overflow an Int. The dialog is
     * dismissed on the UI thread whether or not decoding worked.
     */
    private fun doForCrop() {
        setProgress()
        AsyncTask.execute {
            try {
                mSoundFile = SoundFile.create(filePath, null)
                mSoundFile?.let {
                    mNumberFrames = it.numFrames
                    // The sample rate is stored globally on MainActivity, where secondToFrames and
                    // the native calls read it.
                    MainActivity.mSampleRate = it.sampleRate
                    mSamplesPerFrame = it.samplesPerFrame
                    mEndFrame = mNumberFrames
                    maxDuration = (1000L * mNumberFrames * mSamplesPerFrame / it.sampleRate).toInt()
                }
                // cropF is created only after decoding, so a decode exception leaves it null.
                cropF = File(FileManager.createWavFileCrop(this, fileName!!))
            } catch (e: Exception) {
                Log.e("exceptionnew", "Error: $e")
            }
            runOnUiThread {
                mAlertProgress?.dismiss()
            }
        }
    }

    /**
     * Converts seconds to frames, rounding to the nearest frame by adding 0.5 before truncating.
     * 6.15 s at 44100 Hz with 1152 samples per frame is 235.43, then 235.93, then 235. While
     * mSamplesPerFrame is still 0, the division gives Infinity or NaN, which toInt turns into
     * Int.MAX_VALUE or 0.
     */
    private fun secondToFrames(seconds: Double): Int {
        return (1.0 * seconds * MainActivity.mSampleRate / mSamplesPerFrame + 0.5).toInt()
    }

    /**
     * Builds a non-cancellable dialog with a spinner and the loading text and stores it in
     * mAlertProgress, which the decode, crop and save paths dismiss. Each call makes a new dialog
     * and replaces the reference.
     */
    private fun setProgress() {
        mLinear = LinearLayout(this)
        mLinear?.orientation = LinearLayout.HORIZONTAL
        mLinear?.setPadding(30, 30, 30, 30)
        mLinear?.gravity = Gravity.CENTER

        progressParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressParams?.gravity = Gravity.CENTER
        mLinear?.layoutParams = progressParams

        mProgress = ProgressBar(this)
        // Tints the indeterminate spinner with the app's progress colour.
        mProgress?.indeterminateDrawable?.setColorFilter(resources.getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN)
        mProgress?.isIndeterminate = true
        mProgress?.setPadding(0, 0, 30, 0)
        mProgress?.layoutParams = progressParams

        textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams?.gravity = Gravity.CENTER

        mText = TextView(this)
        mText?.text = getString(R.string.loading)
        mText?.textSize = 20f
        mText?.layoutParams = textParams

        mLinear?.addView(mProgress)
        mLinear?.addView(mText)

        mAlertBuilder = AlertDialog.Builder(this)
        mAlertBuilder?.setCancelable(false)
        mAlertBuilder?.setView(mLinear)
        mAlertProgress = mAlertBuilder?.create()
        mAlertProgress?.show()

        // Shrinks the shown dialog's window to fit its content.
        if (mAlertProgress?.window != null) {
            val l = WindowManager.LayoutParams()
            l.copyFrom(mAlertProgress?.window?.attributes)
            l.width = ViewGroup.LayoutParams.WRAP_CONTENT
            l.height = ViewGroup.LayoutParams.WRAP_CONTENT
            mAlertProgress?.window?.attributes = l
        }
    }

    /**
     * Asks whether to leave the recording unsaved. Yes deletes it through FileManager.deleteRecord
     * and closes the screen; No only dismisses the dialog.
     */
    private fun nameNotChanged() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(getString(R.string.notice))
        alertDialog.setMessage(getString(R.string.notSaved))
        alertDialog.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { _, _ ->
            FileManager.deleteRecord(this)
            finish()
        })
        alertDialog.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        alertDialog.show()
    }

    /**
     * True when any header item is checked; every group is scanned without an early exit.
     */
    private fun isSomeEffectActive(): Boolean {
        var active = false
        for (c in mCustomEffects) {
            if (c is Effect) {
                for (l in c.listEffect) {
                    if (l is HeaderCustomEffectItem) {
                        if (l.isChecked) active = true
                    }
                }
            }
        }
        return active
    }

    /**
     * Any range other than 0 to 100 counts as a crop and sets cropped, even if the crop Done
     * button was never pressed. Both branches show the progress dialog first.
     */
    private fun moveSave() {
        if (startProc != 0 || endProc != 100) {
            cropped = true
            setProgress()
            saveFilterCrop()
        } else {
            setProgress()
            saveFilter()
        }
    }

    private fun saveFilterCrop() {
        // With at least one effect switched on, the recording is rendered through fmodSaveEffect
        // into renderPath on a pool thread. Without effects it is cropped directly.
        if (isSomeEffectActive()) {
            WorkTaskFmod(object : WorkTaskFmod.MpIn {
                override fun start() {
                }

                override fun stop() {
                }

                override fun save() {
                    // Task code 3 reaches save in WorkTaskFmod, which renders on a pool thread.
                    renderPath = FileManager.createWavFileCrop(this@EffectActivity, ringtone!!.name)
                    fmodSaveEffect(ringtone!!.pathSong, renderPath, MainActivity.mSampleRate.toFloat())
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3)

        } else {
            cropRingtone()
        }

    }

    /**
     * With effects on, the render runs in the background and fmodFinishSaveing finishes the save.
     * Without effects, the recording is only moved under fileName, which holds the renamed name if
     * the user changed it.
     */
    private fun saveFilter() {
        if (isSomeEffectActive()) {
            WorkTaskFmod(object : WorkTaskFmod.MpIn {
                override fun start() {
                }

                override fun stop() {
                }

                override fun save() {
                    renderPath = FileManager.createWavFileCrop(this@EffectActivity, ringtone!!.name)
                    fmodSaveEffect(ringtone!!.pathSong, renderPath, MainActivity.mSampleRate.toFloat())
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3)
        } else {
            FileManager.moveCropWav(this, filePath!!, fileName!!)

            // With effects the screen closes from fmodFinishSaveing, once the render is saved.
            mAlertProgress?.dismiss()
            setResult(Activity.RESULT_OK, Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Hides the keyboard opened for the name field, using that field's window token.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(ringtoneName.windowToken, 0)
    }

    /**
     * Attaches the click handlers to every control; each handler reads and writes the shared
     * flags.
     */
    private fun buttons() {
        play()
        edit()
        favourite()
        crop()

        doneBtn()
        doneCropBtn()
        cancelBtn()
        repeatBtn()
    }

    private fun play() {
        playStopBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only a click that passes this elapsed-time check updates mLastClick, which the
                // favourite button also reads.
                if (SystemClock.elapsedRealtime() - mLastClick > 0) {
                    mLastClick = SystemClock.elapsedRealtime()
                    if (play) {
                        // Stopping hides the overlay so the seek bar can take taps again.
                        maskSeek.visibility = View.INVISIBLE
                        stopSound()
                    } else {
                        maskSeek.visibility = View.VISIBLE
                        // Swallow taps on the seek bar while playing
                        maskSeek.setOnClickListener(View.OnClickListener { })
                        startSound()
                    }
                    // The flag flips at once, before any start or stop notice arrives.
                    play = !play
                }
            }
        })

    }

    /**
     * Stopping first, on this thread, keeps two playbacks from overlapping; a stop left to the pool
     * could land after the new playback began and end it. startPos and endPos are percentages
     * from 0 to 100, read back through fmodGetStartPosition and fmodGetEndPosition. Outside crop
     * mode the end is always 100, and after a committed crop the start is startProc.
     */
    private fun startSound() {
        // Code 1 sends the task to start(). startPos and endPos are set before the task runs, so
        // the range getters see the new values.
        fmodStopPlay()
        playTime = if (crop) {
            startProc.toDouble()
        } else {
            seekTimer.progress.toDouble()
        }
        startPos = if (crop) {
            startProc.toFloat()
        } else {
            if (cropped) {
                startProc.toFloat()
            } else {
                seekTimer.progress.toFloat()
            }
        }
        endPos = if (crop) {
            endProc.toFloat()
        } else {
            100f
        }
        WorkTaskFmod(object : WorkTaskFmod.MpIn {
            override fun start() {
                // The file path and the global sample rate are passed to the native player.
                fmodStartPlay(ringtone!!.pathSong, MainActivity.mSampleRate.toFloat())
            }

            override fun stop() {
            }

            override fun save() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1)

    }

    /**
     * Code 2 sends the task to stop(), which stops native playback on a pool thread.
     */
    private fun stopSound() {
        WorkTaskFmod(object : WorkTaskFmod.MpIn {
            override fun start() {
            }

            override fun stop() {
                fmodStopPlay()
            }

            override fun save() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2)
    }

    fun fmodCallLoading() {

    }

    private fun edit() {
        // Makes the name field editable, selects all of its text, forces the keyboard open and
        // sets the IME action to Done.
        editName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ringtoneName.isFocusableInTouchMode = true
                ringtoneName.isFocusable = true
                ringtoneName.requestFocus()
                ringtoneName.setSelection(0, ringtoneName.text.length)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInputFromWindow(root.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
                ringtoneName.imeOptions = EditorInfo.IME_ACTION_DONE
            }
        })

        ringtoneName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, i: Int, keyEvent: KeyEvent?): Boolean {
                // On Done, an empty name or a name FileManager reports as existing is refused with
                // a toast. Otherwise the file is renamed and ringtone, fileName and filePath all
                // take the new name and path.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    val text = ringtoneName.text
                    if (text.isNotEmpty()) {
                        if (!FileManager.fileExist(this@EffectActivity, ringtoneName.text.toString())) {
                            fileName = ringtoneName.text.toString()
                            val newFilePath = FileManager.rename(this@EffectActivity, ringtone!!.name, ringtoneName.text.toString())
                            ringtoneName.isFocusable = false
                            ringtone!!.name = ringtoneName.text.toString()
                            ringtone!!.pathSong = newFilePath
                            filePath = newFilePath

                            // A favourite is re-added under the new name, with underscores turned
                            // into spaces to match how favourites are stored.
                            if (favorite) {
                                val name = ringtone?.name?.replace("_", " ")
                                ringtone?.favorite = true
                                MainActivity.addFavorite(RingtonePref(name!!, ringtone?.favorite!!))
                            }

                        } else {
                            Toast.makeText(this@EffectActivity, "Name has taken, try another one!", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@EffectActivity, "Name can not be empty", Toast.LENGTH_SHORT).show()
                    }
                }
                // Returning false leaves the editor action unconsumed, so the IME's default
                // handling still runs.
                return false
            }
        })
    }

    private fun favourite() {
        // Toggles the favourite state and its icon, refusing clicks within 100 ms of the last one
        // accepted. Stored names have underscores replaced by spaces.
        favouritesBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (SystemClock.elapsedRealtime() - mLastClick > 100) {
                    mLastClick = SystemClock.elapsedRealtime()
                    if (favorite) {//on -> off
                        favouritesBtn.setImageResource(R.drawable.favourites_option_off)
                        val name = ringtone?.name?.replace("_", " ")
                        MainActivity.removeFavorite(RingtonePref(name!!, ringtone?.favorite!!))
                        favorite = false
                    } else {//off -> on
                        favouritesBtn.setImageResource(R.drawable.favourites_option_on)
                        val name = ringtone?.name?.replace("_", " ")
                        ringtone?.favorite = true
                        MainActivity.addFavorite(RingtonePref(name!!, ringtone?.favorite!!))
                        favorite = true
                    }

                }
            }
        })
    }

    private fun crop() {
        cropBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Stops playback and the normal ticker before switching to crop mode.
                if (play) {
                    stopSound()
                    play = false
                    mHandler.removeCallbacks(runnable)
                    ringtoneTimer.text = getSeconds(0)
                }

                // Shows the range bar and the crop buttons and hides the naming, repeat and
                // favourite controls.
                rangeSeekBarCrop.visibility = View.VISIBLE
                doneCropBtn.visibility = View.VISIBLE
                cropText.visibility = View.VISIBLE

                imageForCancel.visibility = View.INVISIBLE
                cancelBtn.visibility = View.VISIBLE
                cancelText.visibility = View.VISIBLE

                doneBtn.visibility = View.INVISIBLE
                seekTimer.visibility = View.INVISIBLE
                ringtoneName.visibility = View.GONE
                editName.visibility = View.GONE

                cropBtn.visibility = View.INVISIBLE
                repeatBtn.visibility = View.GONE
                favouritesBtn.visibility = View.GONE

                crop = true
                // Crop mode turns looping off; fmodSoundStarted does not schedule resetRunnable
                // while crop is true.
                repeat = false
                maskOnMaskOff.visibility = View.VISIBLE
                // Swallow taps on the covered controls while cropping
                maskOnMaskOff.setOnClickListener(View.OnClickListener { })
                // The effect list is dimmed, and the overlay swallows its taps.
                effectRec.alpha = 0.2f
                rangeSeekBarCrop.resetNormalized()
                hideKeyboard()
            }
        })
    }

    private fun doneBtn() {
        doneBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (play) {
                    play = false
                    stopSound()
                }

                // A name still equal to "record" counts as unchanged, so the user is asked whether
                // to leave without saving; any other name goes straight to saving.
                if (ringtone!!.name  == "record") {
                    Log.d("exceptionnew", "Name is not changed")
                    nameNotChanged()

                } else {
                    moveSave()
                }
            }
        })

    }

    private fun doneCropBtn() {
        // Commits the range: startProc and endProc are kept, cropped is set, and the normal view
        // returns with the seek bar and timer back at zero.
        doneCropBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (play) {
                    play = false
                    stopSound()
                    // Only the crop ticker is removed, because crop mode uses cropRunnable.
                    mHandler.removeCallbacks(cropRunnable)
                    ringtoneTimer.text = getSeconds(0)
                }
                imageForCancel.visibility = View.GONE
                rangeSeekBarCrop.visibility = View.INVISIBLE
                doneCropBtn.visibility = View.INVISIBLE
                cropText.visibility = View.INVISIBLE

                cancelBtn.visibility = View.INVISIBLE
                cancelText.visibility = View.INVISIBLE
                doneBtn.visibility = View.VISIBLE
                seekTimer.visibility = View.VISIBLE
                ringtoneName.visibility = View.VISIBLE
                editName.visibility = View.VISIBLE
                cropBtn.visibility = View.VISIBLE
                repeatBtn.visibility = View.VISIBLE
                favouritesBtn.visibility = View.VISIBLE
                crop = false
                cropped = true

                startCrop = startProc
                playTime = 0.0
                seekTimer.progress = 0
                ringtoneTimer.text = getString(R.string._00_00)

                maskOnMaskOff.visibility = View.GONE
                effectRec.alpha = 1f
            }
        })
    }

    private fun cancelBtn() {
        // Leaves crop mode and restores the normal controls.
        cancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (play) {
                    play = false
                    stopSound()
                    mHandler.removeCallbacks(cropRunnable)
                    ringtoneTimer.text = getSeconds(0)
                }
                imageForCancel.visibility = View.GONE
                rangeSeekBarCrop.visibility = View.INVISIBLE
                doneCropBtn.visibility = View.INVISIBLE
                cropText.visibility = View.INVISIBLE

                cancelBtn.visibility = View.INVISIBLE
                cancelText.visibility = View.INVISIBLE
                doneBtn.visibility = View.VISIBLE
                seekTimer.visibility = View.VISIBLE
                ringtoneName.visibility = View.VISIBLE
                editName.visibility = View.VISIBLE
                cropBtn.visibility = View.VISIBLE
                repeatBtn.visibility = View.VISIBLE
                favouritesBtn.visibility = View.VISIBLE

                crop = false
                maskOnMaskOff.visibility = View.GONE
                effectRec.alpha = 1.00f

                seekTimer.progress = 0
                rangeSeekBarCrop.resetNormalized()

                // A range committed earlier survives cancel; with no committed crop, the
                // percentages go back to the full 0 to 100.
                if (!cropped) {
                    startProc = 0
                    endProc = 100
                }
            }
        })

    }

    private fun repeatBtn() {
        // Flips the loop flag and its icon. fmodSoundLoopActive reports the flag, and
        // fmodSoundStarted reads it to schedule resetRunnable.
        repeatBtn.setOnClickListener {
            if (repeat) {//on -> off
                repeatBtn.setImageResource(R.drawable.repeat_0_ic)
            } else {//off -> on
                repeatBtn.setImageResource(R.drawable.repeat_1_ic)
            }
            repeat = !repeat
        }
    }


    /**
     * Stops sound and both progress tickers whenever the screen leaves the foreground, and resets
     * the timer text.
     */
    override fun onPause() {
        super.onPause()
        if (play) {
            stopSound()
        }
        mHandler.removeCallbacks(runnable)
        mHandler.removeCallbacks(cropRunnable)
        ringtoneTimer.text = getSeconds(0)
    }

    override fun onDestroy() {
        // Releases what FMOD.init set up in init.
        FMOD.close()
        super.onDestroy()
    }

    /**
     * Asks for confirmation before the default back action closes the screen.
     */
    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(R.string.alert)
        alertDialog.setMessage(R.string.back_record)
        alertDialog.setPositiveButton(R.string.yes, DialogInterface.OnClickListener { _, _ ->
            super.onBackPressed()
        })
        alertDialog.setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        alertDialog.show()
    }

    /**
     * Advances the playback position by percentPerTick every delayMillis. The displayed time is
     * playTime * mReset / 100 ms. After 10 ticks of the example above, playTime is about 27.78 and
     * the display reads 27.78 * 18000 / 100 = 5000 ms, shown as "00:05".
     */
    private var runnable: Runnable = object : Runnable {
        override fun run() {
            playTime += percentPerTick
            ringtoneTimer.text = getSecondsDouble(playTime * mReset / 100)
            seekTimer.progress = playTime.toInt()
            // The runnable re-posts itself, so it keeps ticking until something removes it from
            // mHandler.
            mHandler.postDelayed(this, delayMillis)
        }
    }

    /**
     * FMOD METHODS
     */
    external fun fmodStartPlay(path: String, sampleRate: Float)

    /**
     * Besides the pool call in stopSound, startSound calls this on the UI thread before starting a
     * new playback.
     */
    external fun fmodStopPlay()

    /**
     * Ticker for crop mode; it advances playTime and the timer but leaves seekTimer alone, since
     * the seek bar is hidden there.
     */
    private var cropRunnable: Runnable = object : Runnable {
        override fun run() {
            playTime += percentPerTick
            ringtoneTimer.text = getSecondsDouble(playTime * mReset / 100)
            mHandler.postDelayed(this, delayMillis)
        }
    }

    /**
     * Every mReset ms it rewinds playTime and the seek bar to zero, matching a looped playback. It
     * is first posted with no delay.
     */
    private var resetRunnable: Runnable = object : Runnable {
        override fun run() {
            playTime = 0.0
            seekTimer.progress = 0
            mHandler.postDelayed(this, mReset)
        }
    }

    /**
     * Playback-ended notice: clears play, hides the seek overlay on the UI thread, removes the
     * ticker for the current mode and resetRunnable, and rewinds. In crop mode the seek bar goes
     * to startProc rather than 0.
     */
    fun fmodSoundStoped() {
        play = false
        runOnUiThread {
            maskSeek.visibility = View.INVISIBLE
        }
        if (crop) {
            mHandler.removeCallbacks(cropRunnable)
        } else {
            mHandler.removeCallbacks(runnable)
        }
        if (!crop) {
            mHandler.removeCallbacks(resetRunnable)
        }
        playTime = 0.0
        seekTimer.progress = if (crop) startProc else 0
    }

    /**
     * Values of durationMs of 0 or less leave timers and state untouched apart from the play flag.
     * Example with startProc 20, endProc 80 and durationMs 30000: maxDuration/100 =
     * 300, giving mmStart 6000 and mmEnd 24000. mReset is then 18000, which gives 36 ticks of 500
     * ms and a percentPerTick of 2.78.
     */
    fun fmodSoundStarted(durationMs: Int) {
        play = true
        Log.d("exceptionnew", "SD: $durationMs")
        if (durationMs > 0) {
            maxDuration = durationMs
            mmStart = startProc * (maxDuration / 100)
            mmEnd = endProc * (maxDuration / 100)

            // In crop mode the ticker spans the whole duration. Otherwise it spans only the
            // selected range between mmStart and mmEnd.
            if (crop) {
                mReset = durationMs.toLong()
                // Integer division, so 18000 / 500 gives 36. A span under 500 ms gives tickCount
                // 0, and 100.0 / 0 then yields Infinity instead of throwing.
                tickCount = mReset / delayMillis
                percentPerTick = 100.0 / tickCount
                mHandler.postDelayed(cropRunnable, delayMillis)
            } else {
                mReset = (mmEnd - mmStart).toLong()
                tickCount = mReset / delayMillis
                percentPerTick = 100.0 / tickCount
                mHandler.postDelayed(runnable, delayMillis)
            }

            if (!crop && repeat) {
                // Posted with no delay, so the first rewind runs at once and later ones repeat
                // every mReset ms.
                mHandler.postDelayed(resetRunnable, 0)
            }
        }
    }

    /**
     * Later range changes and playback starts compute with this duration instead of the decoded
     * one.
     */
    fun fmodSoundDurationUpdated(durationMs: Int) {
        maxDuration = durationMs
        Log.d("exceptionnew", "Updated: $durationMs")
    }

    /**
     * eIndex counts header items across the groups in list order from 0, so 4 is the echo header.
     * An index past the last header, or an exception, returns false.
     */
    fun fmodEffectActive(eIndex: Int): Boolean {
        try {
            var count = -1
            for (c in mCustomEffects) {
                if (c is Effect) {
                    for (l in c.listEffect) {
                        if (l is HeaderCustomEffectItem) {
                            count++
                            if (count == eIndex) {
                                return l.isChecked
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("exceptionnew", "Error: $e")
        }
        return false
    }

    /**
     * Returns valueForFmod of the slider whose filterPropertyIndex equals eIndex, so 6 gives the
     * echo delay slider. With no match, 0f is returned.
     */
    fun fmodGetPropertyValue(eIndex: Int): Float {
        try {
            for (c in mCustomEffects) {
                if (c is Effect) {
                    for (l in c.listEffect) {
                        if (l is ComponentCustomEffectItem) {
                            if (l.filterPropertyIndex == eIndex) {
                                return l.valueForFmod
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("exceptionnew", "Error: $e")
        }

        return 0f
    }

    /**
     * Renders source through the checked effects into destination at the given sample rate.
     */
    external fun fmodSaveEffect(source: String, destination: String, sampleRate : Float)

    /**
     * Reports the repeat flag set by the repeat button.
     */
    fun fmodSoundLoopActive(): Boolean {
        return repeat
    }

    /**
     * startPos is set in startSound before every playback task.
     */
    fun fmodGetStartPosition(): Float {
        return startPos
    }

    /**
     * endPos is set in startSound; outside crop mode it is 100.
     */
    fun fmodGetEndPosition(): Float {
        return endPos
    }

    /**
     * After an effect render, which fmodSaveEffect leaves in the recording's place, a committed
     * crop goes through cropRingtone, cut from the render at the same share of its length.
     * Otherwise the recording is moved under the typed name and the screen closes. renderPath is
     * deleted first in both branches, since it shares its path with cropF, which the crop
     * then writes.
     */
    fun fmodFinishSaveing() {
        FileManager.deleteFile(renderPath)
        if (cropped) {
            mSoundFile = SoundFile.create(ringtone?.pathSong, null)
            // Rescales the frame range by the ratio of frame counts. With start frame 235 of 1000
            // original frames and a 2000-frame render, the new start is 470. Long arithmetic keeps
            // the product from overflowing; an mNumberFrames of 0 would throw on the division.
            mStartFrame = (mStartFrame.toLong() * mSoundFile!!.numFrames / mNumberFrames).toInt()
            mEndFrame = (mEndFrame.toLong() * mSoundFile!!.numFrames / mNumberFrames).toInt()
            cropRingtone()
        } else {
            // Moves the rendered file, now in the recording's place, under the typed name.
            FileManager.moveCropWav(this, ringtone?.pathSong!!, ringtoneName.text.toString())
            // UI calls go through runOnUiThread.
            runOnUiThread {
                mAlertProgress?.dismiss()
                setResult(Activity.RESULT_OK, Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Runs one MpIn callback in the background, chosen by its first parameter: 1 goes to start, 2
     * goes to stop, and any other value goes to save. The callers in this activity submit to
     * THREAD_POOL_EXECUTOR, so these tasks are not queued behind each other.
     */
    class WorkTaskFmod(private val listener: MpIn) : AsyncTask<Int, Int, Int>() {

        override fun doInBackground(vararg params: Int?): Int {
            when {
                params[0] == 1 -> {
                    listener.start()
                }
                params[0] == 2 -> {
                    listener.stop()
                }
                else -> {
                    listener.save()
                }
            }
            // The result is always 1, and no override here uses it.
            return 1
        }

        /**
         * One hook for each task code; each caller fills in only the method its code reaches.
         */
        interface MpIn {
            fun start()

            fun stop()

            fun save()
        }

    }

    /**
     * Places a Google Mobile Ads smart banner in the banner container. If it fails to load, the
     * container is emptied and a 50-high Facebook ads banner is loaded in its place.
     */
    private fun getBannerAd() {
        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = getString(R.string.bannerID)

        mAdView = findViewById(R.id.editRecordActivityBanner)
        mAdView.addView(adView)
        mAdView.gravity = Gravity.CENTER_HORIZONTAL

        adView.loadAd(AdRequest.Builder().build())
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                mAdView.removeAllViews()
                // The fallback banner uses its own unit id from resources and the application
                // context.
                val fbView = com.facebook.ads.AdView(applicationContext, getString(R.string.facebook_banner_effect_activity), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                fbView.setAdListener(object : com.facebook.ads.AdListener {
                    override fun onError(ad: com.facebook.ads.Ad?, adError: com.facebook.ads.AdError?) {
                    }

                    override fun onAdLoaded(ad: com.facebook.ads.Ad?) {
                    }

                    override fun onAdClicked(ad: com.facebook.ads.Ad?) {
                    }

                    override fun onLoggingImpression(ad: com.facebook.ads.Ad?) {
                    }
                })
                fbView.loadAd()
                mAdView.addView(fbView)
            }
        }
    }

}
