/*
 * Takes a ringtone from the first tab of MainActivity through EditSetShareActivity and
 * CropActivity. From there it is set as ringtone, alarm, notification or contact ringtone, shared,
 * renamed or deleted. Two in-memory Table providers are registered in setUp under the MediaStore
 * and Contacts authorities, so each test can read back the rows the app inserts or updates.
 * Helpers open the edit screen from a row, drag its range bar by fractions, crop and answer
 * dialogs, and most taps are followed by 1.1 s of looper time. The WRITE_SETTINGS app op is off at
 * the start of every test and is switched on by the tests that set tones.
 */
package com.evreno

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evreno.activities.CropActivity
import com.evreno.activities.EditSetShareActivity
import com.evreno.activities.MainActivity
import com.evreno.activities.ShareActivity
import com.evreno.custom.soundfile.SoundFile
import com.evreno.models.Ringtone
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RingtoneScreenTest {

    /** The device's media store and contacts, holding rows in memory as far as the app uses them. */
    class Table : ContentProvider() {
        /**
         * Each row is a ContentValues. insert, update and query all work on this list, and tests
         * also add rows to it directly.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
        /**
         * _id is the row count before adding, plus one, which equals the id the returned URI ends
         * with after adding. The third insert, for example, gets _id 3 and a URI ending in 3.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values).apply { put("_id", rows.size + 1L) }
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * Puts the new values into every matching row and returns how many rows matched.
         */
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) =
            match(uri, sel, args).onEach { it.putAll(values) }.size
        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
            // With no projection, the columns are every key found in any row plus _id, made
            // distinct; a value missing from a row comes back as null.
            val cols = projection ?: (rows.flatMap { it.keySet() } + "_id").distinct().toTypedArray()
            return MatrixCursor(cols).apply { match(uri, sel, args).forEach { r -> addRow(cols.map { r.get(it) }) } }
        }
        /** A row given a "volume" lives only there; others answer on both volumes. */
        private fun match(uri: Uri, sel: String?, args: Array<out String>?) = rows.filter {
            // With the selection TITLE=?, a row matches on its title. Otherwise a numeric last
            // path segment picks the row with that _id, and any other URI, such as a table URI,
            // matches every row.
            it.getAsString("volume").let { v -> v == null || v == uri.pathSegments[0] } }.filter {
            if (sel == "TITLE=?") it.getAsString("title") == args!![0]
            else uri.lastPathSegment!!.toLongOrNull()?.let { id -> it.getAsLong("_id") == id } ?: true
        }
        /**
         * single throws unless exactly one row answers the URI, so a missing or duplicated row
         * fails the test.
         */
        fun row(uri: String?) = match(Uri.parse(uri), null, null).single()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val appDir get() = File(Environment.getExternalStorageDirectory(), "Ringtones/" + app.getString(R.string.app_name))
    /**
     * New Table instances for each test, since JUnit builds the test class again for each test.
     */
    private val media = Table()
    private val contacts = Table()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        Device.setUp(app)
        // The app's resolver calls for these authorities reach the Table instances of this test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts)
        // Contact 7 is the one that the pick result returns in the contact tests.
        contacts.rows += ContentValues().apply { put("_id", 7L); put(ContactsContract.Contacts.DISPLAY_NAME, "Ann") }
        MainActivity.mLastClick = 0
        MainActivity.favor.clear()
        writeSettings(AppOpsManager.MODE_DEFAULT)
    }

    /** The "modify system settings" switch of the app: MODE_DEFAULT (off, as installed) or MODE_ALLOWED. */
    private fun writeSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)

    /**
     * Skips children without a ringtoneName view.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<TextView>(R.id.ringtoneName) != null }
    private fun names(main: Activity, list: Int) = rows(main.findViewById(list)).map { it.findViewById<TextView>(R.id.ringtoneName).text.toString() }

    /** A bundled WAV copied under the app folder, with the duration the device would read from it. */
    private fun saved(path: String, raw: Int) = File(appDir, path).apply {
        // The parent folders are made first, so paths under tmp work too.
        parentFile!!.mkdirs(); writeBytes(app.resources.openRawResource(raw).readBytes()); Device.knowFile(app, this.path) }

    private fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(4000) }

    /** Taps "more options" on a row of the Ringtones tab and opens the screen it starts, once its progress closes. */
    private fun openFromRingtones(main: MainActivity, row: View): EditSetShareActivity {
        row.findViewById<View>(R.id.moreOptions).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The screen is opened for result with code 23 and with from_ringtone set, since it came
        // from the Ringtones tab.
        assertEquals(23, started.requestCode)
        assertTrue(started.intent.getBooleanExtra(main.getString(R.string.from_ringtone_int), false))
        // The started intent is only recorded, so the screen is built from it here.
        val edit = Robolectric.buildActivity(EditSetShareActivity::class.java, started.intent).setup().get()
        var n = 0
        // Polls up to 250 times, sleeping 20 ms of real time between idles so work off the main
        // looper can end. After about 5 s, the assert below fails.
        while (edit.mAlertProgress!!.isShowing && n++ < 250) { Thread.sleep(20); idle() }
        assertFalse(edit.mAlertProgress!!.isShowing)
        return edit
    }

    private fun drag(bar: View, from: Float, to: Float) {
        // r is 12 dp in pixels, taken as the inset of the bar's track at each end. A fraction maps
        // to r + at × (width − 2r). With density 2 and width 300 px, r is 24, and 0.2 lands at 24
        // + 0.2 × 252 = 74.4 px.
        val r = 12 * bar.resources.displayMetrics.density
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            // Sends down at from, then move and up at to, all at mid-height with event time 0.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r + at * (bar.width - 2 * r), bar.height / 2f, 0))
    }

    /** The first bundled ringtone cropped to 20..80 % on its screen: that screen and the CropActivity it starts. */
    private fun cropBundled(): Pair<EditSetShareActivity, CropActivity> {
        val main = startMain().get()
        val edit = openFromRingtones(main, rows(main.findViewById(R.id.recRingtones))[0])
        // Bundled ringtones cannot be deleted, so the delete button is gone.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.editSetShareDelete).visibility)
        val range = edit.findViewById<View>(R.id.editSetShareRange)
        // The first drag pulls the start handle from 0 to 0.2, and the second pulls the end handle
        // from 1 to 0.8.
        drag(range, 0f, .2f)
        drag(range, 1f, .8f)
        edit.findViewById<View>(R.id.editSetShareCrop).performClick()
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(CropActivity::class.java.name, started.intent.component!!.className)
        val cropped = started.intent.getSerializableExtra(app.getString(R.string.cropped_int)) as Ringtone
        val whole = File.createTempFile("whole", ".wav").apply { writeBytes(app.resources.openRawResource(edit.ringtone!!.rawSong).readBytes()) }
        // The cropped file must hold 0.6 of the frames of the whole bundled audio, give or take
        // 0.04. The raw bytes go to a temp file because SoundFile.create reads from a path.
        assertEquals(0.6, SoundFile.create(cropped.pathSong, null)!!.numFrames / SoundFile.create(whole.path, null)!!.numFrames.toDouble(), 0.04)
        Device.knowFile(app, cropped.pathSong)
        // CropActivity is built from the intent that EditSetShareActivity tried to start, then
        // given 1.1 s.
        return edit to Robolectric.buildActivity(CropActivity::class.java, started.intent).setup().get().also { idle(1100) }
    }

    /**
     * The cast expects the latest dialog to be an appcompat AlertDialog.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(1100)
    }

    @Test
    fun bundledRingtoneIsCroppedToTheRangeAndSetAsRingtoneAlarmAndNotification() {
        writeSettings(AppOpsManager.MODE_ALLOWED)
        val (edit, crop) = cropBundled()
        // The set file is expected in the app folder, named as the ringtone with spaces made
        // underscores and an .mp3 ending.
        val saved = File(appDir, edit.ringtone!!.name.replace(' ', '_') + ".mp3")
        for ((button, type, toast) in listOf(Triple(R.id.ringtoneBtn, RingtoneManager.TYPE_RINGTONE, R.string.ringtone_successful),
                Triple(R.id.alarmBtn, RingtoneManager.TYPE_ALARM, R.string.alarm_successful),
                Triple(R.id.messageBtn, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_successful))) {
            // Each button shows its own toast. The system default for its type must point at a
            // media row whose DATA is that file, with artist Ringtones, IS_RINGTONE true, and more
            // bytes than a 44-byte header.
            tap(crop, button)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
            val row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString())
            assertEquals(saved.path, row.getAsString(MediaStore.MediaColumns.DATA))
            assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.ARTIST))
            assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE) && saved.length() > 44)
        }
    }

    @Test
    fun croppedRingtoneIsSetForAPickedContactSharedToEachAppAndSavedUnderANewName() {
        writeSettings(AppOpsManager.MODE_ALLOWED)
        val (edit, crop) = cropBundled()
        tap(crop, R.id.contactBtn)
        // The contact button picks a contact with request code 6. Answering with contact 7 must
        // store in that contact's CUSTOM_RINGTONE a media URI whose row holds the saved file.
        val pick = shadowOf(crop).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 6, pick.intent.action to pick.requestCode)
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)))
        assertEquals(app.getString(R.string.contact_ringtone), ShadowToast.getTextOfLatestToast())
        val tone = media.row(contacts.rows.single().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))
        assertEquals(File(appDir, edit.ringtone!!.name.replace(' ', '_') + ".mp3").path, tone.getAsString(MediaStore.MediaColumns.DATA))

        tap(crop, R.id.shareBtn)
        // ShareActivity is built from the intent the share button started. Activity checks are off
        // here, so each send is only recorded.
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(crop).nextStartedActivity).setup().get()
        for ((button, pkg) in listOf(R.id.telegramBtn to R.string.telegram_url, R.id.messengerBtn to R.string.messenger_url,
                R.id.skypeBtn to R.string.skype_url, R.id.whatsAppBtn to R.string.whatsapp_url, R.id.lineBtn to R.string.line_url,
                R.id.viberBtn to R.string.viber_url)) {
            tap(share, button)
            val sent = shadowOf(share).nextStartedActivity
            assertEquals(Intent.ACTION_SEND to share.getString(pkg), sent.action to sent.`package`)
            // Each send goes to the button's package and carries the file as a content URI under
            // the app's own provider authority.
            assertEquals("com.evreno.provider", (sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!.authority)
        }

        // The new name is committed with the Done editor action before saving, and the saved file
        // takes that name.
        crop.findViewById<EditText>(R.id.ringtoneName).apply { setText("MyTone"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        tap(crop, R.id.saveBtn)
        assertTrue(File(appDir, "MyTone.mp3").exists() && crop.isFinishing)
        // Handing CropActivity's result back to the edit screen must finish that screen too.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun savedRingtoneIsDeletedAfterConfirmationAndLeavesBothLists() {
        // Saved as Old_tone.wav, so the list shows Old tone; unlike a bundled ringtone, it offers
        // delete.
        val file = saved("Old_tone.wav", R.raw.soft_bell)
        val controller = startMain()
        val main = controller.get()
        fun row() = rows(main.findViewById(R.id.recRingtones)).single { it.findViewById<TextView>(R.id.ringtoneName).text == "Old tone" }
        fun tab(i: Int) = main.findViewById<TabLayout>(R.id.tabs_main).getTabAt(i)!!.select().also { idle(1000) }
        // Favoured first, so the delete must also clear it from the Favourites tab.
        row().findViewById<View>(R.id.favorite).performClick()
        tab(2)
        assertTrue("Old tone" in names(main, R.id.recFavourites))
        tab(0)

        val edit = openFromRingtones(main, row())
        tap(edit, R.id.editSetShareDelete)
        // The negative answer keeps the file. The positive answer deletes it, records the name in
        // MainActivity's static fields and finishes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        tap(edit, R.id.editSetShareDelete)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertTrue(MainActivity.deleted && MainActivity.deletedName == "Old tone" && edit.isFinishing)

        // Resuming MainActivity consumes the deleted flag and drops the row from the Ringtones
        // list and, after the tab switch, from Favourites.
        controller.pause().resume().also { idle(1000) }
        assertFalse(MainActivity.deleted || "Old tone" in names(main, R.id.recRingtones))
        tab(2)
        assertFalse("Old tone" in names(main, R.id.recFavourites))
    }

    @Test
    fun aTitleFoundOnlyInTheInternalVolumeIsSetFromThatVolume() {
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // Both titles exist only on the internal volume, so queries on the external volume find
        // nothing there.
        for ((id, title) in listOf(1L to "rising_chime_crop", 2L to "rising_chime"))
            media.rows += ContentValues().apply { put("_id", id); put("title", title); put("volume", "internal") }
        // A cropped file named rising_chime_crop in tmp. Per the asserts, the ringtone takes the
        // row titled like this file (id 1), and the contact takes the row titled rising_chime (id
        // 2).
        val tmp = saved("tmp/rising_chime_crop.wav", R.raw.rising_chime)
        // The Ringtone passed has its flag set to true and pathSong pointing at the tmp file.
        val crop = Robolectric.buildActivity(CropActivity::class.java, Intent(app, CropActivity::class.java)
            .putExtra(app.getString(R.string.cropped_int), Ringtone("rising chime", true).apply { pathSong = tmp.path })).setup().get()
        idle(1100)
        tap(crop, R.id.ringtoneBtn)
        assertEquals("content://media/internal/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString())
        tap(crop, R.id.contactBtn)
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)))
        assertEquals("content://media/internal/audio/media/2", contacts.rows.single().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))
    }

    @Test
    fun setButtonsStopWithoutWriteSettingsOrPermissionsAndBackStepsTheTimerBack() {
        val tmp = saved("tmp/rising_chime_crop.wav", R.raw.rising_chime)
        val crop = Robolectric.buildActivity(CropActivity::class.java, Intent(app, CropActivity::class.java)
            .putExtra(app.getString(R.string.cropped_int), Ringtone("rising chime", true).apply { pathSong = tmp.path })).setup().get()
        idle(1100)
        // WRITE_SETTINGS not granted: a dialog leads to the system screen for it
        tap(crop, R.id.ringtoneBtn)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Accepting the dialog opens the system write-settings screen with request code 17.
        val settings = shadowOf(crop).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS to 17, settings.intent.action to settings.requestCode)
        // storage, then contacts, refused: each is asked for
        writeSettings(AppOpsManager.MODE_ALLOWED)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(crop, R.id.alarmBtn)
        // With storage refused, the alarm button asks for it with code 7. With contacts refused,
        // the contact button asks for WRITE_CONTACTS alone with code 2.
        assertEquals(7, shadowOf(crop).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        tap(crop, R.id.contactBtn)
        assertEquals(listOf(Manifest.permission.WRITE_CONTACTS) to 2, shadowOf(crop).lastRequestedPermission.let { it.requestedPermissions.toList() to it.requestCode })
        // No refused step may touch the media table or remove the tmp file, and no contact picker
        // may have been opened. generateSequence drains the queued starts until it reaches null.
        assertTrue(tmp.exists() && media.rows.isEmpty())
        assertTrue(generateSequence { shadowOf(crop).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_PICK })

        // while it plays, Forward steps on and Back steps back (1 s each)
        val seek = crop.findViewById<SeekBar>(R.id.seekTimer)
        // About 400 ms of play plus one 1 s step forward must pass 1200, and one 1 s step back
        // must then fall under 1000.
        for ((button, ms) in listOf(R.id.playStopBtn to 300L, R.id.forwardBtn to 100L)) { crop.findViewById<View>(button).performClick(); idle(ms) }
        assertTrue(seek.progress > 1200)
        crop.findViewById<View>(R.id.backwardBtn).performClick()
        idle(100)
        assertTrue(seek.progress < 1000)
    }
}
