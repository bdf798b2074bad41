/*
 * Records through the second tab of MainActivity. It checks the WAV left in the tmp folder under
 * the app's ringtone directory, the timer text, when the pager accepts swipes, the start of
 * EffectActivity, and the permission flow. run steps the main looper and also sleeps in real time,
 * so the recorder has audio to write. assertWholeWav reads the 44-byte header back to show the
 * file was finished. JUnit builds a new instance for each test, so each test gets its own activity
 * from the field initialisers.
 */
package com.evreno

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.evreno.activities.MainActivity
import com.evreno.custom.CustomViewPager
import com.evreno.fragments.RecordFragment
import com.google.android.material.tabs.TabLayout
import com.solmerel.voice.nw.EffectActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordFragmentTest {
    /**
     * Kotlin runs property initialisers in declaration order, so Device.setUp has run before the
     * activity below is built.
     */
    private val app = RuntimeEnvironment.getApplication().also { Device.setUp(it) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = activity.get()
    private val pager = main.findViewById<CustomViewPager>(R.id.viewPager)
    /**
     * The folder the recording is expected in; each test looks for a single file there.
     */
    private val tmp = File(Environment.getExternalStorageDirectory(), "Ringtones/${app.getString(R.string.app_name)}/tmp")

    /** Opens the record tab as a person would, once the loading screen has left. */
    private fun recordTab(): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        main.findViewById<TabLayout>(R.id.tabs_main).getTabAt(1)!!.view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<RecordFragment>().single().requireView()
    }

    /** Real time passes for the microphone while the main looper is stepped task by task (the timer re-posts itself at once). */
    private fun run(ms: Long) {
        // ms is cut into whole 50 ms steps, so run(600) takes 12 steps and any remainder under 50
        // ms is dropped.
        repeat((ms / 50).toInt()) {
            Thread.sleep(50)
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
    }

    /** The RIFF and data sizes of the header match the file, and it holds more than [seconds] of audio. */
    private fun assertWholeWav(wav: File, seconds: Int) {
        // The offsets follow the canonical 44-byte WAV header. The RIFF size at byte 4 counts
        // everything after the first 8 bytes, and the data size at byte 40 counts everything after
        // the header.
        val head = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(wav.length() - 8, head.getInt(4).toLong())
        assertEquals(wav.length() - 44, head.getInt(40).toLong())
        // 88200 bytes are taken as one second, so seconds = 0 only asks for some audio past the
        // header.
        assertTrue(wav.length() - 44 > 88200 * seconds)
    }

    /**
     * Returns true when the pager takes the down event. During recording it must return false, so
     * the pages cannot be swiped.
     */
    private fun swipes() = pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))

    @Test
    fun recordThenStopLeavesAWholeWavAndOpensEffects() {
        val view = recordTab()
        val time = view.findViewById<TextView>(R.id.ringtoneTime)
        assertEquals("00:00", time.text.toString())
        assertTrue(swipes())

        // The same button starts and stops recording. 600 ms in, the file exists, and it keeps
        // growing while the timer leaves 00:00.
        view.findViewById<View>(R.id.recStopBtn).performClick()
        run(600)
        val wav = tmp.listFiles()!!.single()
        val early = wav.length()
        run(1500)
        val shown = time.text.toString()
        assertNotEquals("00:00", shown)
        assertFalse(swipes())
        assertTrue(wav.length() > early)

        // Stopping starts EffectActivity with the file path under record_int, closes the header,
        // frees swiping and freezes the timer text.
        view.findViewById<View>(R.id.recStopBtn).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(EffectActivity::class.java.name, started.component!!.className)
        assertEquals(wav.absolutePath, started.getStringExtra(app.getString(R.string.record_int)))
        assertWholeWav(wav, 1)
        assertTrue(swipes())
        run(1000)
        assertEquals(shown, time.text.toString())
    }

    @Test
    fun homeWhileRecordingLeavesAWholeWavThatStopsGrowing() {
        // The timer text also starts recording. Queued starts are cleared, so the test can show
        // that pause alone opens nothing.
        recordTab().findViewById<View>(R.id.ringtoneTime).performClick()
        run(600)
        shadowOf(main).clearNextStartedActivities()
        activity.pause()
        val wav = tmp.listFiles()!!.single()
        val length = wav.length()
        // Half a second of real time with no growth shows the recorder has stopped writing, and is
        // not merely waiting on the looper.
        Thread.sleep(500)
        assertEquals(length, wav.length())
        assertWholeWav(wav, 0)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun timerTextStartThenRecordButtonStopsAndOpensEffects() {
        val view = recordTab()
        view.findViewById<View>(R.id.ringtoneTime).performClick()
        run(1000)
        view.findViewById<View>(R.id.recStopBtn).performClick()
        assertEquals(EffectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val wav = tmp.listFiles()!!.single()
        val length = wav.length()
        Thread.sleep(500)
        assertEquals(length, wav.length())
        assertWholeWav(wav, 0)
    }

    /** The user's answer in the system permission dialog, delivered as Android delivers it. */
    private fun answer(vararg results: Int) {
        // The last activity started for result is the system permission request. Its requested
        // names are sent back with the given results in the same order.
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    @Test
    fun permissionAnswersAndTimerFormat() {
        val view = recordTab()
        // With both permissions refused, one tap asks for both in this order, and denying both
        // shows the combined message. The dialog's positive button opens the app's details screen
        // in system settings, and no file is written.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val button = view.findViewById<View>(R.id.recStopBtn)
        shadowOf(main).clearNextStartedActivities()
        button.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(main).lastRequestedPermission.requestedPermissions)
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.permissionWriteExternalAndRecordDenied), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.evreno", settings.dataString)
        assertTrue(tmp.listFiles().isNullOrEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The clock moves on a second before the next tap, and only the permission still missing
        // is asked for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        button.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(main).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answer(PackageManager.PERMISSION_GRANTED)
        val time = view.findViewById<TextView>(R.id.ringtoneTime)
        // 83450 ms shows as 01:23, with the seconds cut down. 99 more minutes give 100:23, so
        // minutes run past two digits and are not folded into hours.
        ShadowSystemClock.advanceBy(Duration.ofMillis(83450))
        repeat(5) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals("01:23", time.text.toString())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(99))
        repeat(5) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals("100:23", time.text.toString())
        // The tap stops recording and leaves exactly one file.
        button.performClick()
        assertEquals(1, tmp.listFiles()!!.size)
    }
}
