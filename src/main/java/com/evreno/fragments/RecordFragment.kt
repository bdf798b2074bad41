/*
 * Records microphone audio into a timestamped WAV file and opens EffectActivity with that file's
 * path once recording stops. A click on the record button either stops the current recording or
 * goes through askForPermissions, which calls record() only after both the microphone and storage
 * permissions are granted. record() starts ExtAudioRecorder through startRecord, shows a spinning
 * ring, starts the timer runnable and turns off pager swiping; the stop path, the maxDuration
 * callback and onPause undo this. The `record` flag, the recorder, `file`, `startTime` and the
 * shared click timestamp carry state between these paths. A native ad is also loaded into
 * nativeContainer, with a second ad network tried when the first fails.
 */
package com.evreno.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solmerel.voice.nw.EffectActivity
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.adapters.AdapterWithNative
import com.evreno.custom.CustomViewPager
import com.evreno.helpers.AdHelperManager
import com.evreno.helpers.Constants
import com.evreno.helpers.ExtAudioRecorder
import com.evreno.helpers.RecordController
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements NativeAdsManager.Listener so the fallback ad request in loadFbNativeAd reports back
 * through onAdsLoaded and onAdError.
 */
class RecordFragment : Fragment(), NativeAdsManager.Listener {


    /**
     * Created in init. Only its maxDuration callback and getFile are used here; the fragment's own
     * recording goes through extAudioRecorder.
     */
    private var rec: RecordController? = null

    /**
     * True from a start until a stop. Both click listeners and onPause branch on it.
     */
    private var record = false

    /**
     * Added to the elapsed time on each timer tick. Nothing here changes it from 0, so the shown
     * time is simply the time since startTime.
     */
    private var timeBuff: Long = 0

    private var updateTime = 0L

    /**
     * The SystemClock.uptimeMillis baseline for the timer, set in record() just before the
     * runnable is first posted.
     */
    private var startTime = 0L

    private var seconds = 0

    private var secondsString = ""

    private var minutesString = ""

    private var minutes = 0

    /**
     * Handler() with no Looper binds to the calling thread's Looper. It is created from
     * onViewCreated, so the runnable updates views on the main thread.
     */
    private var handler: Handler? = null

    /**
     * Set by initHandlerRunnable, which init calls first, so the removeCallbacks calls in the stop
     * paths and onDestroyView always find it set.
     */
    private lateinit var runnable: Runnable

    private var millisecondTime = 0L

    private var milliseconds = 0

    /**
     * Shared by both click listeners. A click on either one therefore also starts the wait for the
     * other: 750 ms for the button and 1000 ms for the timer text.
     */
    private var mLastClick: Long = 0

    /**
     * A fresh instance is fetched on each startRecord. It is stopped and released in stopRecord
     * and onPause.
     */
    private var extAudioRecorder: ExtAudioRecorder? = null

    /**
     * Output file of the latest startRecord. stopRecord sends its path to EffectActivity.
     */
    private var file: File? = null

    /**
     * Assigned only in loadFbNativeAd. onAdsLoaded reads it, and that callback can arrive only
     * after loadFbNativeAd has registered this fragment as the listener.
     */
    private lateinit var mNativeAdsManager: NativeAdsManager

    /**
     * Filled by ads() and passed to both ad populate calls. The colour fields hold R.color
     * resource ids, not resolved colour values.
     */
    private val nativeAdSettings = AdapterWithNative.NativeAdSettings()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because every init step looks up views through
        // requireView().
        init()
    }

    /**
     * initHandlerRunnable comes first so the runnable exists before any listener can use it. ads()
     * fills the ad styling before refreshNativeAd starts a load whose callback reads it.
     */
    private fun init() {
        initHandlerRunnable()

        initFonts()

        recordBtn()

        // The listener mirrors the button's stop path: it hides the ring, resets the button icon,
        // stops the timer and opens EffectActivity. It takes the file from rec.getFile() instead
        // of `file`, and it does not call stopRecord or CustomViewPager.setSwipe.
        rec = RecordController(requireContext(), object : RecordController.RecordListener {
            override fun maxDuration() {
                // The ring is hidden in three steps: cancel its rotation, set alpha to 0 with a
                // zero-duration animate() so it takes effect at once, then make it INVISIBLE
                // below.
                requireView().findViewById<ImageView>(R.id.koturce).animation.cancel()
                requireView().findViewById<ImageView>(R.id.koturce).animate().alpha(0f).duration =
                        0
                requireView().findViewById<ImageView>(R.id.koturce).animate().start()

                requireView().findViewById<ImageView>(R.id.recStopBtn)
                        .setImageResource(R.drawable.record_btn)

                // Stops the ticking. The timer text keeps the last value shown.
                handler?.removeCallbacks(runnable)
                requireView().findViewById<ImageView>(R.id.koturce).visibility = View.INVISIBLE
                // The extra key is the record_int string resource. If rec or getFile() yields
                // null, the safe calls put a null path in the extra.
                startActivity(
                        Intent(activity, EffectActivity::class.java).putExtra(
                                getString(R.string.record_int),
                                rec?.getFile()?.absolutePath
                        )
                )
                record = false
                requireView().findViewById<TextView>(R.id.ifSwipe).visibility = View.INVISIBLE
            }

        })

        newRecord()

        ads()

        refreshNativeAd()

    }

    private fun ads() {
        // Whether the call-to-action gets a corner radius and a stroke is read as booleans from
        // resources, so each build configuration can switch them.
        nativeAdSettings.radius = resources.getBoolean(R.bool.nativeHomeCtaRadius)
        nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeHomeCtaStroke)

        nativeAdSettings.ctaBgdColor = R.color.nativeFragmentCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeFragmentCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFragmentTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeFragmentCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeFragmentBgdColor
    }

    /**
     * Typefaces come from static fields on MainActivity and are set on the title, the timer and
     * the swipe hint.
     */
    private fun initFonts() {
        requireView().findViewById<TextView>(R.id.recordText).typeface =
                MainActivity.mRobotoBold
        requireView().findViewById<TextView>(R.id.ringtoneTime).typeface =
                MainActivity.mRobotoMedium
        requireView().findViewById<TextView>(R.id.ifSwipe).typeface =
                MainActivity.mRobotoRegular
    }

    private fun initHandlerRunnable() {
        handler = Handler()
        runnable = object : Runnable {
            override fun run() {

                // Elapsed time since record() set startTime. Example: 125430 ms gives milliseconds
                // 430, seconds 125, minutes 2, seconds 5 and the text "02:05". Milliseconds are
                // computed but not shown, and 100 or more minutes print as three digits.
                millisecondTime = SystemClock.uptimeMillis() - startTime
                updateTime = timeBuff + millisecondTime
                milliseconds = (updateTime % 1000).toInt()
                seconds = (updateTime / 1000).toInt()
                minutes = seconds / 60
                seconds %= 60

                secondsString = if (seconds < 10) "0$seconds" else seconds.toString()
                minutesString = if (minutes < 10) "0$minutes" else minutes.toString()
                requireView().findViewById<TextView>(R.id.ringtoneTime).text =
                        "$minutesString:$secondsString"


                // Reposts itself with no delay, so it runs again on each pass of the message loop
                // until removeCallbacks is called.
                handler?.postDelayed(this, 0)
            }

        }
    }

    private fun recordBtn() {

        // Debounced with elapsedRealtime, which is monotonic, so a change to the wall clock cannot
        // block or release clicks.
        requireView().findViewById<ImageView>(R.id.recStopBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (SystemClock.elapsedRealtime() - mLastClick > 750) {
                    mLastClick = SystemClock.elapsedRealtime()

                    // When recording, the stop path runs and stopRecord opens EffectActivity.
                    // Otherwise the permission flow runs, and the recording itself starts only
                    // once both permissions are granted.
                    if (record) {

                        stopRecord()

                        // Only a start from this button (record()) attaches the rotation; a start
                        // from the timer text has none, so it is cancelled only where present.
                        requireView().findViewById<ImageView>(R.id.koturce).animation?.cancel()
                        requireView().findViewById<ImageView>(R.id.koturce).animate().alpha(0f).duration =
                                0
                        requireView().findViewById<ImageView>(R.id.koturce).animate().start()

                        requireView().findViewById<ImageView>(R.id.recStopBtn)
                                .setImageResource(R.drawable.record_btn)

                        handler?.removeCallbacks(runnable)
                        requireView().findViewById<ImageView>(R.id.koturce).visibility =
                                View.INVISIBLE
                        record = false
                        // Undoes the swipe lock set in record(), so the pager can change pages
                        // again.
                        CustomViewPager.setSwipe(true)
                        requireView().findViewById<TextView>(R.id.ifSwipe).visibility =
                                View.INVISIBLE

                    } else {
                        askForPermissions()
                    }

                }
            }

        })
    }

    /**
     * Turns the ring a full 360 degrees around its centre every 2000 ms, at a linear rate,
     * forever. The animation is attached through the view's animation property, and later cancel
     * calls go through that same property.
     */
    private fun setAnimation() {
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.interpolator = LinearInterpolator()
        rotate.repeatCount = Animation.INFINITE
        rotate.duration = 2000
        requireView().findViewById<ImageView>(R.id.koturce).animation = rotate
    }

    /**
     * startRecord runs first so the recorder is running before the UI shows recording. startTime
     * is set right before the first post so the timer starts at 00:00.
     */
    private fun record() {
        startRecord()

        requireView().findViewById<ImageView>(R.id.koturce).animate().alpha(1f).duration = 0
        requireView().findViewById<ImageView>(R.id.koturce).animate().start()

        requireView().findViewById<ImageView>(R.id.recStopBtn)
                .setImageResource(R.drawable.stop_recording_btn)

        startTime = SystemClock.uptimeMillis()
        setAnimation()
        handler?.postDelayed(runnable, 0)
        record = true
        // Swiping is locked while recording, so the user cannot leave this page and the hint below
        // explains this.
        CustomViewPager.setSwipe(false)
        requireView().findViewById<TextView>(R.id.ifSwipe).visibility = View.VISIBLE
    }

    /**
     * A click on the timer text toggles recording directly through startRecord and stopRecord. It
     * skips askForPermissions and the ring, timer and swipe changes made by record(). Stopping
     * still opens EffectActivity. It waits 1000 ms after the last click on either control.
     */
    private fun newRecord() {
        requireView().findViewById<TextView>(R.id.ringtoneTime)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (SystemClock.elapsedRealtime() - mLastClick > 1000) {
                            mLastClick = SystemClock.elapsedRealtime()

                            if (record) {
                                stopRecord()
                                record = false
                            } else {
                                startRecord()
                                record = true
                            }

                        }
                    }

                })
    }

    /**
     * Builds <external storage>/Ringtones/<app_name>/tmp/record_yyyyMMddHHmmss.wav. The stamp has
     * one-second resolution and uses the default locale and time zone, so two starts within the
     * same second give the same name.
     */
    private fun createFile(): File {
        createDir()
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val path = Environment.getExternalStorageDirectory().absolutePath +
                File.separator +
                "Ringtones" +
                File.separator +
                getString(R.string.app_name) +
                File.separator +
                "tmp" +
                File.separator +
                "record" + "_" + timeStamp + ".wav"
        return File(path)

    }

    /**
     * mkdirs also creates any missing parents, such as Ringtones. Its boolean result is not
     * checked.
     */
    private fun createDir() {
        val dir = Environment.getExternalStorageDirectory().absolutePath +
                File.separator +
                "Ringtones" +
                File.separator +
                getString(R.string.app_name) +
                File.separator +
                "tmp"

        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * The order is set the output path, then prepare, then start. `file` is assigned just above,
     * so the !! cannot fail there.
     */
    private fun startRecord() {
        extAudioRecorder = ExtAudioRecorder.getInstanse(context, false)
        file = createFile()
        extAudioRecorder?.setOutputFile(file!!.absolutePath)
        extAudioRecorder?.prepare()
        extAudioRecorder?.start()
    }

    /**
     * Stops, then releases, then opens EffectActivity with the path of `file`. It leaves the
     * `record` flag alone; each caller clears it.
     */
    private fun stopRecord() {
        extAudioRecorder?.stop()
        extAudioRecorder?.release()
        startActivity(
                Intent(activity, EffectActivity::class.java).putExtra(
                        getString(R.string.record_int),
                        file?.absolutePath
                )
        )
    }

    private fun askForPermissions() {
        // This branch is taken only when both permissions are missing. If just one is missing, the
        // else branch handles it. Request codes are RECORD_AUDIO_PERMISSION for both,
        // PERMISSION_MIC for microphone and PERMISSION_WRITE for storage, and
        // onRequestPermissionsResult matches on them.
        if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.RECORD_AUDIO
                    ) && ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
            ) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionExplanation()

            } else {

                // No explanation needed, we can request the permission.


                requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Constants.RECORD_AUDIO_PERMISSION
                )
            }
        } else {
            // Reached when at most one permission is missing. A missing microphone permission is
            // checked before storage. When neither is missing, record() starts right away.
            if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
            ) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                        )
                ) {


                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.


                    showPermissionExplanationMic()

                } else {

                    // No explanation needed, we can request the permission.


                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), Constants.PERMISSION_MIC)
                }
            } else if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
            ) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                ) {


                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.


                    showPermissionExplanationWrite()

                } else {

                    // No explanation needed, we can request the permission.


                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.PERMISSION_WRITE)
                }


            } else record()
        }


    }

    /**
     * The rationale dialog for both permissions. Yes requests both again with
     * RECORD_AUDIO_PERMISSION, so the answer comes back to the same branch of
     * onRequestPermissionsResult. No only closes the dialog.
     */
    private fun showPermissionExplanation() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(resources.getString(R.string.permission_denied))

                .setMessage(resources.getString(R.string.permissionWriteExternalAndRecord))

                .setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->
                    requestPermissions(
                            arrayOf(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), Constants.RECORD_AUDIO_PERMISSION
                    )
                    // User clicked OK button

                }

                .setNegativeButton(resources.getString(R.string.no)) { dialog, id ->
                    // User cancelled the dialog
                }

        builder.show()

    }

    /**
     * Storage-only rationale. Yes requests the permission again with PERMISSION_WRITE.
     */
    private fun showPermissionExplanationWrite() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(resources.getString(R.string.permission_denied))

                .setMessage(resources.getString(R.string.permissionWriteExternalStorage))

                .setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.PERMISSION_WRITE)
                    // User clicked OK button

                }

                .setNegativeButton(resources.getString(R.string.no)) { dialog, id ->
                    // User cancelled the dialog
                }

        builder.show()

    }

    /**
     * Microphone-only rationale. Yes requests the permission again with PERMISSION_MIC.
     */
    private fun showPermissionExplanationMic() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(resources.getString(R.string.permission_denied))

                .setMessage(resources.getString(R.string.permissionMic))

                .setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), Constants.PERMISSION_MIC)
                    // User clicked OK button

                }

                .setNegativeButton(resources.getString(R.string.no)) { dialog, id ->
                    // User cancelled the dialog
                }

        builder.show()

    }

    /**
     * Shown when no rationale may be shown for either permission. Its only button opens this app's
     * page in system settings, where the user must grant the permissions by hand.
     */
    private fun showPermissionExplanationDenied() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.permission_denied)

                .setMessage(R.string.permissionWriteExternalAndRecordDenied)

                .setPositiveButton(R.string.goToSettings) { _, _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The "package" URI with this app's package name opens this app's own details
                    // page in system settings. The three settings dialogs have their own request
                    // codes.
                    val uri = Uri.fromParts("package", requireActivity().packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, Constants.RECORD_AUDIO_PERMISSION_DENIED)
                }

        builder.show()

    }

    /**
     * The storage counterpart of showPermissionExplanationDenied, using its own request code.
     */
    private fun showPermissionExplanationDeniedWrite() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.permission_denied)

                .setMessage(R.string.permissionWriteExternalStorage)

                .setPositiveButton(R.string.goToSettings) { _, _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", requireActivity().packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, Constants.PERMISSION_WRITE_DENIED)

                }

        builder.show()

    }

    /**
     * The microphone counterpart of showPermissionExplanationDenied, using its own request code.
     */
    private fun showPermissionExplanationDeniedMic() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.permission_denied)

                .setMessage(R.string.permissionMicDenied)

                .setPositiveButton(R.string.goToSettings) { _, _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", requireActivity().packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, Constants.PERMISSION_MIC_DENIED)

                }

        builder.show()

    }


    /**
     * Resets the timer text to initial_timer each time the fragment resumes, so a value left over
     * from an earlier recording is cleared.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id.ringtoneTime).text = getString(R.string.initial_timer)
    }

    /**
     * The callbacks are removed before the view goes, because the runnable calls requireView(),
     * which throws once the view is destroyed.
     */
    override fun onDestroyView() {
        handler?.removeCallbacks(runnable)
        super.onDestroyView()
    }

    /**
     * Each request code has three outcomes: granted starts record(); refused with no rationale
     * allowed opens the settings dialog; otherwise the rationale dialog shows again. The rationale
     * dialogs reuse these codes, so a user who keeps refusing cycles through this method.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The results follow the order of the request, so index 0 is RECORD_AUDIO and index 1
            // is WRITE_EXTERNAL_STORAGE. The settings dialog is shown only when neither permission
            // may show a rationale.
            Constants.RECORD_AUDIO_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    // permission was granted
                    record()

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                        ) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                ) {


                    // Never ask again selected, or device policy prohibits the app from having that permission.
                    showPermissionExplanationDenied()
                } else {
                    showPermissionExplanation()
                }
                return
            }

            // The microphone-only request has a single result, at index 0.
            Constants.PERMISSION_MIC -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // permission was granted
                    record()

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                        )
                ) {


                    // Never ask again selected, or device policy prohibits the app from having that permission.
                    showPermissionExplanationDeniedMic()
                } else {
                    showPermissionExplanationMic()
                }
                return
            }

            // The storage-only request has a single result, at index 0.
            Constants.PERMISSION_WRITE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // permission was granted
                    record()

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                ) {


                    // Never ask again selected, or device policy prohibits the app from having that permission.
                    showPermissionExplanationDeniedWrite()
                } else {
                    showPermissionExplanationWrite()
                }
                return
            }

        }
    }


    /**
     * An active recording is stopped and released and the UI reset, but EffectActivity is not
     * opened, so the file is left in the tmp folder. Swiping is turned back on and the hint hidden
     * whether or not a recording was running.
     */
    override fun onPause() {
        if (record) {


            extAudioRecorder?.stop()
            extAudioRecorder?.release()

            requireView().findViewById<ImageView>(R.id.koturce).animation?.cancel()
            requireView().findViewById<ImageView>(R.id.koturce).animate().alpha(0f).duration =
                    0
            requireView().findViewById<ImageView>(R.id.koturce).animate().start()

            requireView().findViewById<ImageView>(R.id.recStopBtn)
                    .setImageResource(R.drawable.record_btn)

            handler?.removeCallbacks(runnable)


            requireView().findViewById<ImageView>(R.id.koturce).visibility = View.INVISIBLE

            record = false


        }
        CustomViewPager.setSwipe(true)
        requireView().findViewById<TextView>(R.id.ifSwipe).visibility = View.INVISIBLE
        super.onPause()
    }

    /**
     * Tries the AdLoader native ad first. On failure, onAdFailedToLoad switches to loadFbNativeAd.
     * On success, onAdLoaded makes nativeContainer visible.
     */
    private fun refreshNativeAd() {

        val builder = AdLoader.Builder(context, getString(R.string.adMob_native_home_activity))
        // The loaders answer later, so each callback below leaves the screen alone once the
        // fragment's view is gone.
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            if (view == null) return@forUnifiedNativeAd
            AdHelperManager.populateNativeAd(requireActivity(), requireView().findViewById(R.id.nativeContainer), nativeAdSettings, unifiedNativeAd, false)
        }
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                if (view != null) loadFbNativeAd()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                view?.findViewById<RelativeLayout>(R.id.nativeContainer)?.visibility = View.VISIBLE
            }
        }).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Asks the NativeAdsManager for one ad. Results arrive through this fragment's onAdsLoaded and
     * onAdError.
     */
    private fun loadFbNativeAd() {
        mNativeAdsManager = NativeAdsManager(context, getString(R.string.facebook_native_starting_activity), 1)
        mNativeAdsManager.loadAds()
        mNativeAdsManager.setListener(this)
    }

    /**
     * Shows the container and fills it with the next ad from the manager.
     */
    override fun onAdsLoaded() {
        if (view == null) return
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.VISIBLE
        val nativeAd = mNativeAdsManager.nextNativeAd()

        AdHelperManager.populateNativeFAd(requireActivity(), requireView().findViewById(R.id.nativeContainer), nativeAdSettings, nativeAd, false)
    }

    /**
     * GONE rather than INVISIBLE, so the empty container takes no space in the layout.
     */
    override fun onAdError(p0: AdError?) {
        view?.findViewById<RelativeLayout>(R.id.nativeContainer)?.visibility = View.GONE
    }


}
