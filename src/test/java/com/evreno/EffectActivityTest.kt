/*
 * Robolectric tests that drive the Effects screen the way a user would. open() writes a one-second
 * 16-bit mono WAV into the tmp folder, starts EffectActivity with its path and waits with until()
 * for the loading dialog to close. tap, rename and drag then press buttons, submit names and move
 * the crop thumbs. Each test checks the outcome through saved files read back with SoundFile,
 * favourites, toasts, dialogs, private fields read by reflection and, in one case, the list shown
 * by MainActivity. Device.setUp runs before each test to grant permissions, supply media durations
 * and stand in for the microphone.
 */
package com.evreno

import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evreno.activities.MainActivity
import com.evreno.custom.soundfile.SoundFile
import com.evreno.models.RingtonePref
import com.solmerel.voice.nw.EffectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin

/** The Effects screen as RecordFragment opens it on a new recording. Every test creating EffectActivity stays here (one sandbox loads the native library). */
@RunWith(RobolectricTestRunner::class)
class EffectActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the external storage path is read on each use rather than once when the test
     * object is built.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), "Ringtones/" + app.getString(R.string.app_name))
    private val rec = "record_20240101120000"
    /**
     * numFrames rounds up: (44100 + 1023) / 1024 = 44.
     */
    private val frames = 44 // 44100 samples in frames of 1024

    @Before
    fun setUp() = Device.setUp(app)

    /** Waits (real time, bounded) for the background work, running the main looper meanwhile. */
    private fun until(what: () -> Boolean) {
        // At most 400 tries of 10 ms real sleep plus 50 ms of main-looper time each, so background
        // threads and posted UI work can both move forward.
        repeat(400) { if (what()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        fail("timed out")
    }

    /** A 1 s 16-bit mono 44100 Hz recording where RecordFragment leaves it, opened as RecordFragment opens it. */
    private fun open(): EffectActivity {
        val wav = File(folder, "tmp/$rec.wav").apply { parentFile!!.mkdirs() }
        // 44 header bytes plus 44100 samples of 2 bytes each.
        val b = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN)
        // Byte rate 88200 = 44100 Hz × 1 channel × 2 bytes, and block align 2, as SoundFile.read
        // expects for 16-bit PCM.
        b.put("RIFF".toByteArray()).putInt(36 + 88200).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(88200)
        // A sine of amplitude 8000 stays well inside the 16-bit range and is never silent for
        // long.
        for (i in 0 until 44100) b.putShort((sin(i * 0.0627) * 8000).toInt().toShort())
        wav.writeBytes(b.array())
        val intent = Intent(app, EffectActivity::class.java).putExtra(app.getString(R.string.record_int), wav.path)
        val a = Robolectric.buildActivity(EffectActivity::class.java, intent).setup().get()
        // The dialog closing marks the end of the background loading, after which the effect list
        // is ready to be checked.
        until { !a.mAlertProgress!!.isShowing }
        val groups = a.findViewById<RecyclerView>(R.id.effectRec)
        assertEquals(11, groups.adapter!!.itemCount)
        assertEquals("Frequency", header(a, 0).findViewById<TextView>(R.id.nameT).text.toString())
        return a
    }

    /**
     * Each child of effectRec is a nested RecyclerView for one group, and its first child is the
     * group's header row; this only works while the groups are laid out as children.
     */
    private fun header(a: EffectActivity, group: Int): View =
        (a.findViewById<RecyclerView>(R.id.effectRec).getChildAt(group) as RecyclerView).getChildAt(0)

    /**
     * The unchecked cast trusts each caller to name the field's real type.
     */
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    /**
     * performClick returns true only when a click listener is set, so this also checks that the
     * button is wired.
     */
    private fun tap(a: EffectActivity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    private fun rename(a: EffectActivity, name: String) {
        tap(a, R.id.editName)
        val field = a.findViewById<EditText>(R.id.ringtoneName)
        field.setText(name)
        // Submits the name the way the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** A finger drags the range bar's thumb at fraction [from] of the line to [to]. */
    private fun drag(bar: View, from: Double, to: Double) {
        // Mirrors RangeSeekBar's radius and toScreen, so a fraction lands on the same thumb
        // position. For example, with width 1000 and density 1, f = 0.5 gives x = 12 + 0.5 × 976 =
        // 500.
        val r = 12 * app.resources.displayMetrics.density
        // DOWN at from picks the nearer thumb; MOVE and UP both go to to, and UP tells the
        // listener the drag is over.
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (r + f * (bar.width - 2 * r)).toFloat(), bar.height / 2f, 0))
    }

    @Test
    fun renameFavouriteAndDoneSaveTheRecordingListedInTheRingtonesTab() {
        val a = open()
        // Favouring before the rename stores the default name, with the underscore replaced by a
        // space.
        tap(a, R.id.favouritesBtn)
        assertTrue(MainActivity.favor.contains(RingtonePref("record 20240101120000", true)))
        rename(a, "Morning")
        assertTrue(File(folder, "tmp/Morning.wav").exists())
        assertTrue(MainActivity.favor.contains(RingtonePref("Morning", true)))
        tap(a, R.id.cropBtn)
        drag(a.findViewById(R.id.rangeSeekBarCrop), 0.0, 0.5)
        // Only the first half was selected, so a full 44-frame file below shows that the crop was
        // dropped.
        tap(a, R.id.cancelBtn) // an uncommitted range is dropped: the whole recording is saved
        tap(a, R.id.doneBtn)
        assertTrue(a.isFinishing)
        // The saved file has an .mp3 name, yet SoundFile.create reads it as WAV.
        assertEquals(frames, SoundFile.create(File(folder, "Morning.mp3").path, null)!!.numFrames)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives MainActivity four seconds of looper time to load and bind its ringtone list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val list = main.findViewById<RecyclerView>(R.id.recRingtones)
        // mapNotNull skips list rows that have no ringtoneName view.
        val names = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.ringtoneName)?.text?.toString() }
        assertTrue(names.toString(), names.contains("Morning"))
    }

    @Test
    fun playStopAndDoneGoThroughTheCheckedEffect() {
        val a = open()
        assertTrue(header(a, 1).findViewById<View>(R.id.checkT).performClick())
        assertTrue(a.fmodEffectActive(1))
        val shift = (a.findViewById<RecyclerView>(R.id.effectRec).getChildAt(1) as RecyclerView).getChildAt(1).findViewById<SeekBar>(R.id.seekF)
        // (1.0 - 0.5) / (2 - 0.5) = 0.333, shown as progress 33.
        assertEquals(33, shift.progress) // pitch shift 1.0 in 0.5..2
        shift.progress = 100
        // Progress 100 reaches the top of the range, 2.0.
        assertEquals(2.0f, a.fmodGetPropertyValue(0), 0.001f)
        // the pitch shift row recycled for the group's next item (FFT size) leaves the shift alone
        val pitch = a.findViewById<RecyclerView>(R.id.effectRec).getChildAt(1) as RecyclerView
        // Rebinding this row for position 2 must not write its value into property 0.
        pitch.adapter!!.onBindViewHolder(pitch.getChildViewHolder(shift.parent as View), 2)
        assertEquals(2.0f, a.fmodGetPropertyValue(0), 0.001f)
        val seek = a.findViewById<SeekBar>(R.id.seekTimer)
        tap(a, R.id.repeatBtn) // loops until stopped
        val tasks = ArrayList<Runnable>()
        // Collects the tasks that playback submits instead of running them, so the test can choose
        // their order.
        ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
        tap(a, R.id.playStopBtn)
        ShadowPausedAsyncTask.reset()
        // The pool runs its tasks in no fixed order: the worst one, latest submitted first
        tasks.reversed().forEach { Thread(it).start(); Thread.sleep(100) }
        until { seek.progress > 0 } // fmodSoundStarted started the ticker
        tap(a, R.id.repeatBtn) // repeat off again while it plays
        tap(a, R.id.playStopBtn)
        // Polls for up to about 3 s of real time while the stop takes effect on other threads.
        repeat(300) { if (seek.progress != 0) Thread.sleep(10) } // fmodSoundStoped rewinds the bar ...
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, seek.progress) // ... and removed the ticker and the repeat's rewinder
        val handler = field<Handler>(a, "mHandler")
        // A rewinder still queued after the stop would move the bar again later.
        assertFalse(handler.hasCallbacks(field(a, "resetRunnable")))

        tap(a, R.id.doneBtn)
        val saved = File(folder, "$rec.mp3")
        assertFalse(a.isFinishing) // the screen stays until the render is saved
        until { a.isFinishing }
        assertEquals(frames, SoundFile.create(saved.path, null)!!.numFrames)
        // After saving, neither a WAV in the folder nor the tmp copy is left behind.
        assertFalse(File(folder, "$rec.wav").exists())
        assertFalse(File(folder, "tmp/$rec.wav").exists())
    }

    @Test
    fun aCommittedCropSavesOnlyTheChosenFrames() {
        val a = open()
        tap(a, R.id.cropBtn)
        val bar = a.findViewById<View>(R.id.rangeSeekBarCrop)
        assertEquals(View.VISIBLE, bar.visibility)
        // The lower thumb goes to 0.2 and, next, the upper thumb from 1.0 to 0.8, keeping 60
        // percent: about 26 of 44 frames.
        drag(bar, 0.0, 0.2)
        drag(bar, 1.0, 0.8)
        tap(a, R.id.doneCropBtn)
        // Committing the crop hides the bar, unlike the cancel in the favourites test.
        assertEquals(View.INVISIBLE, bar.visibility)
        tap(a, R.id.doneBtn)
        until { a.isFinishing }
        assertEquals(0.6, SoundFile.create(File(folder, "$rec.mp3").path, null)!!.numFrames / frames.toDouble(), 0.1)

        // the same crop with Frequency at its lowest (half speed) is cut from the render, twice as long
        val b = open()
        assertTrue(header(b, 0).findViewById<View>(R.id.checkT).performClick())
        (b.findViewById<RecyclerView>(R.id.effectRec).getChildAt(0) as RecyclerView).getChildAt(1).findViewById<SeekBar>(R.id.seekF).progress = 0
        tap(b, R.id.cropBtn)
        drag(b.findViewById(R.id.rangeSeekBarCrop), 0.0, 0.2)
        drag(b.findViewById(R.id.rangeSeekBarCrop), 1.0, 0.8)
        tap(b, R.id.doneCropBtn)
        tap(b, R.id.doneBtn)
        until { b.isFinishing }
        // At half speed the render is about 88 frames long, and 60 percent of it is about 53
        // frames, so the ratio to 44 is about 1.2.
        assertEquals(1.2, SoundFile.create(File(folder, "$rec.mp3").path, null)!!.numFrames / frames.toDouble(), 0.1)
    }

    @Test
    fun renameRejectsEmptyAndTakenNamesAndBackAsksBeforeLeaving() {
        val a = open()
        // An empty name is rejected with a toast.
        rename(a, "")
        assertEquals("Name can not be empty", ShadowToast.getTextOfLatestToast())
        // An empty file is enough to make the name count as taken.
        File(folder, "Taken.mp3").writeText("")
        rename(a, "Taken")
        assertEquals("Name has taken, try another one!", ShadowToast.getTextOfLatestToast())
        // After both rejected renames the recording still sits under its first name.
        assertTrue(File(folder, "tmp/$rec.wav").exists())

        a.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        assertFalse(a.isFinishing)
        // Confirming the dialog leaves the screen; the test does not check what happens to the
        // recording.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the dialog button posted, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
