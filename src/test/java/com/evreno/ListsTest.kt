/*
 * Drives MainActivity under Robolectric through its list tabs, and also checks the image picker
 * dialog, PrefManager list storage and MusicController. Each test starts from reset, which clears
 * MainActivity's static fields and drops the PrefManager singleton. It then builds the activity
 * with start and waits out the loading screen. Helpers find a row in a RecyclerView by the text of
 * its ringtoneName view, click a button inside that row, and read back which drawable resource the
 * button shows. Reflection reaches the MediaPlayer inside a fragment's MusicController, so
 * playback can be checked through its shadow.
 */
package com.evreno

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evreno.activities.EditSetShareActivity
import com.evreno.activities.MainActivity
import com.evreno.dialogs.ImagePickerDialog
import com.evreno.fragments.FavouritesFragment
import com.evreno.fragments.RingtonesFragment
import com.evreno.helpers.MusicController
import com.evreno.helpers.PrefManager
import com.evreno.models.Ringtone
import com.evreno.models.RingtonePref
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Ringtones, Favourites, Share and Settings tabs, and the image picker dialog, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * A getter read on each access, so it returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start. main and every helper that reads views fail with an uninitialised-property
     * error if they are called before it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    @Before
    fun reset() {
        Device.setUp(app)
        // MainActivity keeps the favourites, the last click time and the delete and rename flags
        // in static fields. Each is put back to its start value so one test's taps cannot reach
        // the next.
        MainActivity.favor.clear()
        MainActivity.mLastClick = 0
        MainActivity.first = false
        MainActivity.deleted = false
        MainActivity.rename = false
        MainActivity.deletedName = ""
        MainActivity.renameName = ""
        // PrefManager keeps a static instance field. Nulling it by reflection makes the next init
        // or activity start build a fresh one against this test's application.
        PrefManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Advances the simulated clock by ms and runs every task posted to the main looper that falls
     * due within it; work on other threads is not waited for.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): MainActivity {
        // setup drives create, start, resume and a first layout. The following 4 s of looper time
        // let the loading screen leave, so the tabs and lists are in place.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(4000)
        return main
    }

    private fun tab(i: Int) {
        // Selects a tab by index (0 Ringtones, 2 Favourites, 3 Share, 4 Settings in these tests)
        // and gives the page 50 ms to settle.
        main.findViewById<TabLayout>(R.id.tabs_main).getTabAt(i)!!.select()
        idle(50)
    }

    /**
     * Only attached children are read, so the result lists what the RecyclerView has laid out.
     * mapNotNull skips any child without a ringtoneName view.
     */
    private fun names(list: Int): List<String> = main.findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.ringtoneName)?.text?.toString() }
    }

    /**
     * first throws if no laid-out row shows exactly this name, which fails the test at that step.
     */
    private fun row(list: Int, name: String): View = main.findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.ringtoneName)?.text == name }
    }

    /**
     * Clicks a view inside the named row, such as playStop, favorite or moreOptions, then lets 50
     * ms of posted work run.
     */
    private fun tap(list: Int, name: String, button: Int) {
        row(list, name).findViewById<View>(button).performClick()
        idle(50)
    }

    /**
     * Returns the resource id the button's current drawable was created from, so icons are
     * compared by id rather than by pixels.
     */
    private fun drawn(list: Int, name: String, button: Int) =
        shadowOf(row(list, name).findViewById<ImageView>(button).drawable).createdFromResId

    /**
     * Reads a field declared on the object's own runtime class by reflection, ignoring visibility.
     * An inherited field is not found, and getDeclaredField throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    /**
     * Two hops: the fragment's player field holds a MusicController, and that controller's own
     * player field holds the MediaPlayer.
     */
    private fun mediaPlayer(o: Any): MediaPlayer = field(field<MusicController>(o, "player"), "player")

    /**
     * Returns the first attached fragment of type F. first throws if that page has not been
     * created.
     */
    private inline fun <reified F> page(): F = main.supportFragmentManager.fragments.first { it is F } as F

    /**
     * Copies the bundled soft_bell audio into the Ringtones folder for the app name on external
     * storage, registers the path with Device.knowFile and returns the absolute path. A name like
     * my_tone is expected to appear in the list as My tone.
     */
    private fun saveWav(name: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), "Ringtones/" + app.getString(R.string.app_name))
        dir.mkdirs()
        val file = File(dir, "$name.wav")
        app.resources.openRawResource(R.raw.soft_bell).use { file.writeBytes(it.readBytes()) }
        Device.knowFile(app, file.absolutePath)
        return file.absolutePath
    }

    @Test
    fun ringtonesTabListsPlaysStopsFavoursAndOpensMoreOptions() {
        // Saved before start, so the first listing shows it next to the bundled ringtones. The
        // names are sorted because row order is not what is checked.
        val path = saveWav("my_tone")
        start()
        assertEquals(listOf("Digital beep", "My tone", "Rising chime", "Soft bell"), names(R.id.recRingtones).sorted())

        // The first tap starts the saved file: the icon turns to stop, and the shadow player is
        // STARTED with the file's URI as its data source. The second tap stops it and turns the
        // icon back.
        tap(R.id.recRingtones, "My tone", R.id.playStop)
        assertEquals(R.drawable.stop_btn, drawn(R.id.recRingtones, "My tone", R.id.playStop))
        val player = mediaPlayer(page<RingtonesFragment>())
        assertEquals(State.STARTED, shadowOf(player).state)
        assertEquals(DataSource.toDataSource(app, Uri.parse(path)), shadowOf(player).dataSource)
        tap(R.id.recRingtones, "My tone", R.id.playStop)
        assertEquals(R.drawable.play_btn, drawn(R.id.recRingtones, "My tone", R.id.playStop))
        assertFalse(player.isPlaying)

        // Favouring stores the name in lower case in MainActivity.favor. Destroying the activity,
        // clearing the static list and starting again proves the mark comes back from preferences
        // rather than from memory.
        tap(R.id.recRingtones, "Soft bell", R.id.favorite)
        assertEquals(R.drawable.favourites_option_on, drawn(R.id.recRingtones, "Soft bell", R.id.favorite))
        assertEquals(listOf(RingtonePref("soft bell", true)), MainActivity.favor)
        controller.pause().stop().destroy()
        MainActivity.favor.clear()
        start()
        assertEquals(listOf(RingtonePref("soft bell", true)), MainActivity.favor)
        assertEquals(R.drawable.favourites_option_on, drawn(R.id.recRingtones, "Soft bell", R.id.favorite))
        assertEquals(R.drawable.favourites_option_off, drawn(R.id.recRingtones, "My tone", R.id.favorite))

        // More options starts EditSetShareActivity with a Ringtone extra under the ringtone_int
        // key, again with a lower-case name and the favourite flag false.
        tap(R.id.recRingtones, "Rising chime", R.id.moreOptions)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ComponentName(app, EditSetShareActivity::class.java), next.component)
        assertEquals(Ringtone("rising chime", false), next.getSerializableExtra(app.getString(R.string.ringtone_int)))
        // The resume here is what leads to the rescan. Idling 1 s after destroy lets that rescan
        // come due with the activity already gone, which must not throw.
        controller.pause().resume()
        controller.pause().stop().destroy() // left again within the 400 ms before the rescan
        idle(1000)
    }

    @Test
    fun favouritesTabListsPlaysAndOpensTheMarkedRingtone() {
        // A ringtone favoured on the first tab must appear as the only row of the Favourites tab,
        // and it must play and open from there as it does on the first tab.
        start()
        tap(R.id.recRingtones, "Digital beep", R.id.favorite)
        tab(2)
        assertEquals(listOf("Digital beep"), names(R.id.recFavourites))
        tap(R.id.recFavourites, "Digital beep", R.id.playStop)
        assertEquals(R.drawable.stop_btn, drawn(R.id.recFavourites, "Digital beep", R.id.playStop))
        assertTrue(mediaPlayer(page<FavouritesFragment>()).isPlaying)
        tap(R.id.recFavourites, "Digital beep", R.id.moreOptions)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ComponentName(app, EditSetShareActivity::class.java), next.component)
        assertEquals(Ringtone("digital beep", false), next.getSerializableExtra(app.getString(R.string.ringtone_int)))
    }

    @Test
    fun shareTabSendsTheStoreLinkToEachAppOrSaysItIsMissing() {
        // With activity checks on, Robolectric throws instead of starting an intent that no
        // registered activity can handle.
        shadowOf(app).checkActivities(true)
        // Pairs each share button with the string resource that holds the package it must send to.
        val buttons = mapOf(R.id.instaBtn to R.string.instagram_url, R.id.telegramBtn to R.string.telegram_url,
            R.id.messengerBtn to R.string.messenger_url, R.id.whatsAppBtn to R.string.whatsapp_url,
            R.id.lineBtn to R.string.line_url, R.id.viberBtn to R.string.viber_url, R.id.twitterBtn to R.string.twitter_url)
        // Every package but one gets an activity that takes ACTION_SEND with the default category
        // and any MIME type. The package left out has no such activity.
        for (pkg in buttons.values.map { app.getString(it) }.filter { it != "com.viber.voip" }) {
            val c = ComponentName(pkg, "$pkg.Share")
            shadowOf(app.packageManager).addActivityIfNotPresent(c)
            shadowOf(app.packageManager).addIntentFilterForActivity(c,
                IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        }
        start()
        tab(3)
        // Each tap is kept 400 ms of looper time from the last. The left-out package must start
        // nothing and show a toast. Every other package gets ACTION_SEND aimed at it, carrying the
        // store page address in EXTRA_TEXT.
        for ((button, pkg) in buttons) {
            idle(400)
            main.findViewById<View>(button).performClick()
            val sent = shadowOf(main).nextStartedActivity
            if (app.getString(pkg) == "com.viber.voip") {
                assertNull(sent)
                assertEquals("Viber have not been installed!", ShadowToast.getTextOfLatestToast())
                continue
            }
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals(app.getString(pkg), sent.`package`)
            assertEquals("https://play.google.com/store/apps/details?id=com.evreno", sent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun settingsTabOpensMoreAppsAndPrivacyPolicy() {
        start()
        tab(4)
        main.findViewById<View>(R.id.moreAppsBtn).performClick()
        // Intent has no value equality, so intents are compared through their toUri strings. 1.1 s
        // of looper time separates the two taps.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/apps")).toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
        idle(1100)
        main.findViewById<View>(R.id.privacyPolicyBtn).performClick()
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/privacy")).toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
    }

    @Test
    fun imagePickerReportsTheTappedChoiceAndCloses() {
        start()
        val heard = ArrayList<String>()
        // A dynamic proxy implements the listener interface, records the name of each method
        // called and returns null. The test therefore depends on no other method of the interface.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImagePickerDialog.ImagePickerListener::class.java)) { _, m, _ -> heard.add(m.name); null }
        val dialog = ImagePickerDialog(listener as ImagePickerDialog.ImagePickerListener)
        dialog.show(main.supportFragmentManager, "picker")
        idle(50)
        assertTrue(dialog.dialog!!.isShowing)
        // Tapping one choice must call only the dad method and dismiss the dialog, so the dialog
        // is no longer added to the fragment manager.
        dialog.requireView().findViewById<View>(R.id.dadBtn).performClick()
        idle(50)
        assertEquals(listOf("dad"), heard)
        assertFalse(dialog.isAdded)
        // The dialog is shown again and the activity is recreated. The fragment manager must
        // restore it under the same tag with its dialog still showing.
        ImagePickerDialog(listener).show(main.supportFragmentManager, "picker")
        controller.recreate() // rotated while shown
        idle(50)
        assertTrue((main.supportFragmentManager.findFragmentByTag("picker") as ImagePickerDialog).dialog!!.isShowing)
    }
    @Test
    fun prefListsRoundTripAndAShorterListLeavesNoneBehind() {
        // Works on PrefManager alone, with no activity, after reset has dropped its instance.
        PrefManager.init(app)
        PrefManager.setStringList("n", arrayListOf("a", "b", "c"))
        PrefManager.setBooleanList("f", arrayListOf(true, false, true))
        // Writing a one-item list over a three-item list under the same key must read back only
        // the new item and leave no n1, n2 or f1 key behind. A later write under n then reads back
        // alone.
        PrefManager.setStringList("n", arrayListOf("x"))
        PrefManager.setBooleanList("f", arrayListOf(true))
        assertEquals(listOf("x"), PrefManager.getStringList("n"))
        assertEquals(listOf(true), PrefManager.getBooleanList("f"))
        assertFalse(PrefManager.isContain("n1") || PrefManager.isContain("n2") || PrefManager.isContain("f1"))
        PrefManager.setStringList("n", arrayListOf("y"))
        assertEquals(listOf("y"), PrefManager.getStringList("n"))
    }

    @Test
    fun favouritesRestoreOnlyWhenNamesAndFlagsCountsMatch() {
        // Restoring favourites needs as many flags as names. With two names and one flag, nothing
        // is restored and the stale entry placed in favor beforehand is gone too. With two flags,
        // each name pairs with the flag at its index.
        PrefManager.init(app)
        PrefManager.setBooleanValue(MainActivity.TAG, true)
        PrefManager.setStringList(app.getString(R.string.names_pref_int), arrayListOf("soft bell", "digital beep"))
        PrefManager.setBooleanList(app.getString(R.string.favorites_pref_int), arrayListOf(true))
        MainActivity.favor.add(RingtonePref("stale", true))
        start()
        assertEquals(emptyList<RingtonePref>(), MainActivity.favor)
        PrefManager.setBooleanList(app.getString(R.string.favorites_pref_int), arrayListOf(true, false))
        start()
        assertEquals(listOf(RingtonePref("soft bell", true), RingtonePref("digital beep", false)), MainActivity.favor)
        // The restored flags also drive the row icons: on for soft bell and off for digital beep.
        assertEquals(R.drawable.favourites_option_on, drawn(R.id.recRingtones, "Soft bell", R.id.favorite))
        assertEquals(R.drawable.favourites_option_off, drawn(R.id.recRingtones, "Digital beep", R.id.favorite))
    }

    @Test
    fun musicControllerSwitchesRowsAndResetsWhenARingtoneEnds() {
        // Counts the onStop calls the controller makes on its listener.
        var stops = 0
        val music = MusicController(app, object : MusicController.MusicListener { override fun onStop() { stops++ } })
        val a = Ringtone("soft bell", false).apply { rawSong = R.raw.soft_bell }
        // b starts with isPlayed already true. Switching to it from a must still release a's
        // player and start a new one.
        val b = Ringtone("digital beep", false).apply { rawSong = R.raw.digital_beep; isPlayed = true }
        val icon = ImageView(app)
        music.playRecycler(a, icon)
        // Each playRecycler call for a different ringtone replaces the controller's player, so the
        // earlier player must reach END, meaning it was released.
        val first: MediaPlayer = field(music, "player")
        music.playRecycler(b, icon)
        val second: MediaPlayer = field(music, "player")
        assertEquals(State.END, shadowOf(first).state)
        assertEquals(State.STARTED, shadowOf(second).state)
        // A call for the ringtone already loaded keeps the same MediaPlayer instead of building
        // another.
        music.playRecycler(b, icon)
        assertSame(second, field(music, "player"))
        // Idles 100 ms past the length that Device.millis gives for the resource, so completion
        // fires. onStop then runs once, b is marked not played and the icon goes back to play.
        idle(Device.millis(app, "android.resource://com.evreno/${R.raw.digital_beep}") + 100L)
        assertEquals(1, stops)
        assertFalse(b.isPlayed)
        assertEquals(R.drawable.play_btn, shadowOf(icon.drawable).createdFromResId)
        // After completion, the same ringtone can be started again.
        music.playRecycler(b, icon)
        assertTrue(music.isPlaying())
        // players that were only read (the crop screen's duration) are released when replaced or stopped
        music.getDuration(a)
        val read: MediaPlayer = field(music, "player")
        music.getDuration(a)
        assertEquals(State.END, shadowOf(read).state)
        val again: MediaPlayer = field(music, "player")
        music.stop()
        assertEquals(State.END, shadowOf(again).state)
    }
}
