/*
 * Plays back a cropped audio clip passed in through the launching intent, and lets the user rename
 * it, save it, share it, or install it as the default ringtone, alarm or notification sound, or as
 * one contact's ringtone. onCreate runs init, which wires ads, click listeners, fonts and the
 * MusicController, then reads the Ringtone extra and sizes the seek bar from its duration. While
 * audio plays, a runnable reposts itself every 100 ms on mHandler to copy the player position into
 * the seek bar and timer text. Installing a sound passes the system write-settings check and a
 * runtime permission check first; then MediaStore rows are updated or inserted, and
 * RingtoneManager or the contacts provider is written. Flags such as ringtoneType, play and save
 * are set by listeners and read by later steps, so the order of clicks matters.
 */
package com.evreno.activities

import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.evreno.R
import com.evreno.helpers.Constants
import com.evreno.helpers.FileManager
import com.evreno.helpers.MusicController
import com.evreno.models.Ringtone

import kotlinx.android.synthetic.main.activity_crop.*

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Screen holding one cropped clip; every view is reached through synthetic properties of
 * activity_crop, so they are usable only after setContentView in onCreate.
 */
class CropActivity : AppCompatActivity() {

    /**
     * True while playback runs. playBtn toggles it and the player's onStop callback clears it.
     * onStopTrackingTouch reads it to decide whether releasing the seek bar should also seek the
     * player.
     */
    private var play : Boolean = false
    /**
     * Created in initPlayer. Most calls go through ?., so before creation they do nothing, but the
     * runnable's position!! throws if the player is absent.
     */
    private var player : MusicController ?= null
    /**
     * Banner container looked up in bannerAds; it is lateinit, so any access before adMob runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mAdView : RelativeLayout
    /**
     * Google interstitial shared by every success path; it is shown only when isLoaded is true and
     * is reloaded from its own onAdClosed and from the Facebook dismiss/display callbacks.
     */
    private lateinit var mInterstitialAd : InterstitialAd
    /**
     * Facebook fallback interstitial. It is assigned after the Google listener that refers to it
     * is attached, which works because that listener can only fire after the loadAd call at the
     * end of interstitialAds.
     */
    private lateinit var mInterstitialAdFacebook : com.facebook.ads.InterstitialAd
    /**
     * Set to true by the name editor when Done is pressed with a non-empty name that
     * FileManager.fileExist rejects.
     */
    private var rename : Boolean = false
    /**
     * Becomes true in saveMoveRename; until then onBackPressed asks for confirmation before
     * leaving.
     */
    private var save : Boolean = false
    /**
     * 0 means no target type has been chosen. The ringtone, alarm and notification buttons store a
     * RingtoneManager TYPE_ constant here before the permission checks, and setRingtone only logs
     * while it is still 0.
     */
    private var ringtoneType: Int = 0
    /**
     * Clip taken from the intent extra. setRingtone and setContactRingtone overwrite its pathSong
     * with the path of the moved copy, so later steps work on the new location.
     */
    private var ringtone : Ringtone ?= null
    /**
     * One debounce timestamp shared by the save, ringtone, alarm, notification, contacts and share
     * buttons. Example: an accepted save at elapsedRealtime 5000 makes an alarm tap at 5600 do
     * nothing, because 600 is not above 1000.
     */
    private var mLastClick: Long = 0

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted runnables run on the UI thread and may touch views.
     */
    private var mHandler = Handler()
    /**
     * Progress loop: reads the player position, writes it as MM:SS text and as seek bar progress,
     * then schedules itself again 100 ms later. It stops only when removeCallbacks is called, from
     * stopRingtone, onPause or the player's onStop listener.
     */
    private var runnable = object : Runnable {
        override fun run() {
            val position=player?.getCurrent()
            ringtoneTimer.text= getSeconds(position!!)
            seekTimer.progress=position
            mHandler.postDelayed(this, 100)
        }
    }

    /**
     * Holds the clip's name as it was when the screen opened, copied in initRingtone.
     */
    private var initName = ""

    /**
     * The layout has to be inflated before init, because every init step reads or writes synthetic
     * view properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        init()
    }

    /**
     * Order matters here: initPlayer must come before initRingtone, which asks the player for the
     * duration, and initRingtone must come before setRingtoneName, which reads the ringtone's
     * name.
     */
    private fun init() {
        adMob()
        buttons()
        initFonts()
        initPlayer()
        initRingtone()
        setRingtoneName()
        clearEditFocus()
        seekChange()
    }

    /**
     * Builds the banner first and then the interstitial, which begins loading right away so that
     * it may be ready by the first success toast.
     */
    private fun adMob() {
        bannerAds()
        interstitialAds()
    }

    /**
     * Typefaces come from static fields on MainActivity, so they are whatever that activity stored
     * there before this screen opened.
     */
    private fun initFonts() {
        ringtoneName.typeface = MainActivity.mRobotoBold
        ringtoneTimer.typeface = MainActivity.mRobotoBold
        ringtoneText.typeface = MainActivity.mRobotoRegular
        alarmText.typeface = MainActivity.mRobotoRegular
        messageText.typeface = MainActivity.mRobotoRegular
        contactText.typeface = MainActivity.mRobotoRegular
        saveTxt.typeface = MainActivity.mRobotoRegular
        shareText.typeface = MainActivity.mRobotoBold
    }

    /**
     * The onStop callback ends the progress loop, clears play and rewinds the seek bar to 0.
     * Because playRingtone starts from seekTimer.progress, a clip that stopped on its own plays
     * again from the beginning.
     */
    private fun initPlayer(){
        player=MusicController(this, object : MusicController.MusicListener{
            override fun onStop() {
                mHandler.removeCallbacks(runnable)
                play=false
                seekTimer.progress=0
            }
        })
    }

    /**
     * The cast throws if the extra is missing or of another type. On LOLLIPOP and above, the seek
     * bar maximum comes from the player. Below that, getDurationMMR reads metadata only from M
     * upward, so on those older versions it returns its default of 10 and the bar maximum becomes
     * 10.
     */
    private fun initRingtone() {
        ringtone=intent.getSerializableExtra(getString(R.string.cropped_int))  as Ringtone
        initName=ringtone!!.name!!
        if (ringtone!=null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekTimer.max=player?.getDuration(ringtone!!)!!
            }
            else
            {
                seekTimer.max= getDurationMMR(ringtone!!)
            }
        }
    }

    /**
     * The name field starts out not focusable, so it cannot be edited until editNameBtn makes it
     * focusable.
     */
    private fun clearEditFocus() {
        ringtoneName.isFocusable = false
    }

    /**
     * Whole seconds are split into minutes and seconds, and each part is padded to two digits.
     * Example: 75500 ms gives 75 s, which is 1 min 15 s and prints as 01:15. Minutes are not
     * capped, so 6,000,000 ms prints as 100:00.
     */
    private fun getSeconds(timeInMillis: Int) : String
    {
        var sec= TimeUnit.MILLISECONDS.toSeconds(timeInMillis.toLong()).toInt()
        var newSec=sec%60
        var min=sec/60
        var txtMin= min.toString()
        if (min<10)
        {
            txtMin="0$min"
        }
        var txtSec= newSec.toString()
        if (newSec<10)
        {
            txtSec="0$newSec"
        }
        return "$txtMin:$txtSec"
    }

    /**
     * The timer label follows every progress change, whether the user drags the bar or the
     * runnable sets it. The player seeks only when the drag ends while playing; when stopped, the
     * new progress is kept as the start point for playRingtone.
     */
    private fun seekChange() {
        seekTimer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                ringtoneTimer.text=getSeconds(p1)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                if (play)
                {
                    if (player!=null)
                    player!!.seekTo(p0!!.progress)
                }
            }

        })
    }

    /**
     * Starts at 10 ms. On M and above it opens the clip through a Uri parsed from pathSong and
     * parses METADATA_KEY_DURATION. If that key is absent, extractMetadata returns null and
     * parseInt throws NumberFormatException up to initRingtone.
     */
    private fun getDurationMMR(ringtone: Ringtone): Int {
        var millis=10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val mmr = MediaMetadataRetriever()
            Log.e("exceptionnew",ringtone.pathSong)
            mmr.setDataSource(this,Uri.parse(ringtone.pathSong))
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            millis = Integer.parseInt(durationStr)
        }
        return millis
    }

    /**
     * capitalize upper-cases only the first character, so "my song" is shown as "My song".
     */
    private fun setRingtoneName() {
        ringtoneName.setText(ringtone?.name?.capitalize())
    }

    /**
     * Sets save before anything else, so the back press that finish triggers is not held by the
     * confirmation dialog. The clip is moved under its original name, then renamed to the edited
     * text, with spaces turned into underscores in both names.
     */
    private fun saveMoveRename() {
        save=true
        // Must run before renameSamePath, which looks up the moved file by its old underscored
        // name.
        FileManager.moveCrop(this,ringtone!!.pathSong!!,ringtone!!.name!!)
        var name_now=ringtone?.name!!.replace(" ","_")
        // Example: a stored name of "my song" and field text "new tune" rename my_song to
        // new_tune. If the field was never edited, the two names match.
        var name_renamed=ringtoneName.text.toString().replace(" ","_")
        FileManager.renameSamePath(this,name_now,name_renamed)
        Toast.makeText(this,"Ringtone saved!",Toast.LENGTH_SHORT).show()
        // The result intent only carries RESULT_OK back to the caller; the activity it names is
        // not started.
        setResult(Activity.RESULT_OK,Intent(this, EditSetShareActivity::class.java))
        // Shown only if already loaded; finish runs right after, whether or not the ad appears.
        if (mInterstitialAd.isLoaded)
        {
            mInterstitialAd.show()
        }
        finish()
    }

    /**
     * Copies the clip through FileManager.moveCropMM, then registers it in MediaStore and makes it
     * the default sound for ringtoneType. If the title already has a row, the existing row's id is
     * used; otherwise a new row is inserted. Every outcome ends with a success or failure toast
     * for the chosen type, except the logged branches when the type is 0 or the ringtone is null.
     */
    private fun setRingtone(){
        if (ringtoneType!=0) {
            if (ringtone!=null) {
                // The move runs before the title is derived, but the title is still computed from
                // the old pathSong, which is only overwritten on the next line.
                val file=FileManager.moveCropMM(this,ringtone!!.pathSong!!, ringtone!!.name!!)
                // Drops the last four characters, then keeps what follows the last separator.
                // Example: /music/crop_song.mp3 becomes /music/crop_song and then crop_song, which
                // is the TITLE used for both matching and inserting.
                var title=ringtone!!.pathSong!!.dropLast(4).drop(ringtone!!.pathSong!!.dropLast(4).lastIndexOf(File.separator)+1)
                ringtone?.pathSong= file.absolutePath
                val resolver = this.contentResolver
                // The row is flagged as ringtone, notification, alarm and music all at once, so
                // the same entry can be used for any of the three types.
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DATA, file.absolutePath)
                    put(MediaStore.MediaColumns.TITLE, title)
                    put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
                    put(MediaStore.MediaColumns.SIZE, file.length())
                    put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name))
                    put(MediaStore.Audio.Media.IS_RINGTONE, true)
                    put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                    put(MediaStore.Audio.Media.IS_ALARM, true)
                    put(MediaStore.Audio.Media.IS_MUSIC, true)
                }
                var uri: Uri? = null

                var result_int = 0
                var result_int2 = 0
                // Updating by TITLE in both the internal and the external audio tables does two
                // things: it refreshes any existing rows and returns how many rows matched, and
                // those counts decide between the lookup branch and the insert branch.
                try {
                    result_int =
                        resolver.update(
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            contentValues,
                            "TITLE=?",
                            arrayOf(title)
                        )
                    result_int2 =
                        resolver.update(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            contentValues,
                            "TITLE=?",
                            arrayOf(title)
                        )
                } catch (ex: Exception) {
                    // Any exception sends the code to the insert branch. If the first update
                    // throws, both counts are still 0. If the second throws, the first count is
                    // reset here and the second never gets assigned.
                    result_int = 0
                }

                // Any matching row in either table sends the code here, so a new duplicate row is
                // never inserted for a known title.
                if (result_int > 0 || result_int2 > 0) {
                    // The file is already in the media store: look up its row to build the ringtone uri
                    var cur: Cursor? = null
                    try {
                        var base: Uri? = null
                        var ringUri: Uri? = null
                        // External wins when exactly one external row matched; otherwise internal
                        // is used when exactly one internal row matched. With two or more matches
                        // in a table, neither branch runs, cur stays null, and cur!! below throws
                        // into the failure catch.
                        if (result_int2 == 1) {
                            cur =
                                this.contentResolver.query(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            base = Uri.parse("content://media/external/audio/media")
                        } else if (result_int == 1) {
                            cur =
                                this.contentResolver.query(
                                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            base = Uri.parse("content://media/internal/audio/media")
                        }
                        cur?.moveToFirst()
                        while (!cur!!.isAfterLast) {
                            val currentTitle = cur.getString(cur.getColumnIndex("TITLE"))
                            if (title.compareTo(
                                    currentTitle,
                                    ignoreCase = false
                                ) == 0
                            ) {
                                val idIndex = cur.getColumnIndex(MediaStore.MediaColumns._ID)
                                val idValue = cur.getInt(idIndex)
                                ringUri = Uri.withAppendedPath(base, "" + idValue)
                                break
                            }
                            cur.moveToNext()
                        }
                        // If the scan found no matching title, nothing is set and no toast
                        // appears; the cursor is still closed below.
                        if (ringUri != null) {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                this,
                                ringtoneType,
                                ringUri
                            )
                            // Each type gets its own success toast, and the interstitial is
                            // offered only if it has loaded; a ringtoneType outside these three
                            // cases shows nothing.
                            when(ringtoneType)
                            {
                                RingtoneManager.TYPE_RINGTONE ->{
                                    Toast.makeText(this,getString(R.string.ringtone_successful),Toast.LENGTH_SHORT).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                                RingtoneManager.TYPE_ALARM ->{
                                    Toast.makeText(this,getString(R.string.alarm_successful),Toast.LENGTH_SHORT).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                                RingtoneManager.TYPE_NOTIFICATION ->{
                                    Toast.makeText(this,getString(R.string.notification_successful),Toast.LENGTH_SHORT).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                            }
                        }
                        cur.close()
                    } catch (exxx: Throwable) {
                        cur?.close()
                        Log.d( "exceptionnew", exxx.toString())
                        when(ringtoneType)
                        {
                            RingtoneManager.TYPE_RINGTONE -> Toast.makeText(this,getString(R.string.ringtone_not_successful),Toast.LENGTH_SHORT).show()
                            RingtoneManager.TYPE_ALARM -> Toast.makeText(this,getString(R.string.alarm_not_successful),Toast.LENGTH_SHORT).show()
                            RingtoneManager.TYPE_NOTIFICATION -> Toast.makeText(this,getString(R.string.notification_not_successful),Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else {
                    // getContentUriForPath picks the internal or external table from the file
                    // path. If it returns null, !! throws and the exception is only logged, which
                    // leaves uri null for the fallbacks.
                    try {
                        uri =
                            resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)!!, contentValues)
                    } catch (exx: Exception) {
                        Log.d("exceptionnew",exx.toString())
                    }

                    // Fallback order: internal table first, then external only when the internal
                    // insert returned null. An exception in the internal insert skips the external
                    // attempt.
                    if (uri == null) {
                        try {
                            uri = resolver.insert(
                                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                contentValues
                            )
                            if (uri==null)
                            {
                                uri = resolver.insert(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    contentValues
                                )
                            }
                        } catch (exx: Exception) {
                            Log.d("exceptionnew",exx.toString())
                        }
                    }
                    // A row uri is available, so it becomes the default sound for the chosen type;
                    // any Throwable from here on turns into the failure toast.
                    if (uri != null) {
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                this,
                                ringtoneType,
                                uri
                            )
                            when (ringtoneType) {
                                RingtoneManager.TYPE_RINGTONE ->{
                                    Toast.makeText(
                                        this,
                                        getString(R.string.ringtone_successful),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                                RingtoneManager.TYPE_ALARM ->{
                                    Toast.makeText(
                                        this,
                                        getString(R.string.alarm_successful),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                                RingtoneManager.TYPE_NOTIFICATION ->{
                                    Toast.makeText(
                                        this,
                                        getString(R.string.notification_successful),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    if (mInterstitialAd.isLoaded)
                                    {
                                        mInterstitialAd.show()
                                    }
                                }
                            }

                        } catch (exxx: Throwable) {
                            Log.d( "exceptionnew", exxx.toString())
                            when (ringtoneType) {
                                RingtoneManager.TYPE_RINGTONE -> Toast.makeText(
                                    this,
                                    getString(R.string.ringtone_not_successful),
                                    Toast.LENGTH_SHORT
                                ).show()
                                RingtoneManager.TYPE_ALARM -> Toast.makeText(
                                    this,
                                    getString(R.string.alarm_not_successful),
                                    Toast.LENGTH_SHORT
                                ).show()
                                RingtoneManager.TYPE_NOTIFICATION -> Toast.makeText(
                                    this,
                                    getString(R.string.notification_not_successful),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    else{
                        // All three insert attempts produced no uri, so only the failure toast for
                        // the type is shown.
                        when(ringtoneType)
                        {
                            RingtoneManager.TYPE_RINGTONE -> Toast.makeText(this,getString(R.string.ringtone_not_successful),Toast.LENGTH_SHORT).show()
                            RingtoneManager.TYPE_ALARM -> Toast.makeText(this,getString(R.string.alarm_not_successful),Toast.LENGTH_SHORT).show()
                            RingtoneManager.TYPE_NOTIFICATION -> Toast.makeText(this,getString(R.string.notification_not_successful),Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            else
            {
                // Reached when ringtone is null even though a type was chosen; nothing is moved or
                // registered.
                Log.e("exceptionnew","Ringtone is null")
            }
        }
        else
        {
            // Reached when no type button has set ringtoneType yet.
            Log.e("exceptionnew","Ringtone type is null")
        }
    }

    /**
     * Opens the system contact picker. The picked contact comes back through onActivityResult,
     * which forwards it to setContactRingtone.
     */
    private fun openContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        // PICK_CONTACT is matched in onActivityResult to handle the picked contact.
        startActivityForResult(intent, Constants.PICK_CONTACT)
    }

    /**
     * Prepares the clip the same way as setRingtone (move, derive title, update or insert a
     * MediaStore row), but then writes the resulting uri into the picked contact's CUSTOM_RINGTONE
     * instead of a RingtoneManager default. The picked contact is read through a cursor over the
     * returned uri.
     */
    private fun setContactRingtone(contactData: Uri) {
        val file=FileManager.moveCropMM(this,ringtone!!.pathSong!!, ringtone!!.name!!)

        // Same title derivation as setRingtone: the path loses its last four characters and
        // everything up to the last separator.
        var title=ringtone!!.pathSong!!.dropLast(4).drop(ringtone!!.pathSong!!.dropLast(4).lastIndexOf(File.separator)+1)
        ringtone?.pathSong= file.absolutePath
        val resolver = this.contentResolver
        // Table chosen from the new file's path; it is used only by the insert branch and may be
        // null, in which case base!! there throws.
        val base: Uri? =
            MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        // Last path segment of the picked uri, stored below as RAW_CONTACT_ID alongside the
        // ringtone.
        val contact_id = contactData.lastPathSegment
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        )
        // The picked uri normally names one contact, so moveToFirst positions this cursor on that
        // contact's row for the _ID reads below.
        val cur = this.contentResolver.query(
            contactData,
            projection,
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
        )
        cur?.moveToFirst()
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name))
            put(MediaStore.Audio.Media.IS_RINGTONE, true)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            put(MediaStore.Audio.Media.IS_ALARM, true)
            put(MediaStore.Audio.Media.IS_MUSIC, true)
        }
        var result_int = 0
        var result_int2 = 0
        // As in setRingtone, the counts from both TITLE updates decide whether an existing row is
        // reused.
        try {
            result_int =
                resolver.update(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    contentValues,
                    "TITLE=?",
                    arrayOf(title)
                )
            result_int2 =
                resolver.update(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    contentValues,
                    "TITLE=?",
                    arrayOf(title)
                )
        } catch (ex: Exception) {
            // An exception in either update clears the internal count and leaves the external one
            // at 0, so the insert branch runs.
            result_int = 0
        }

        // Either table already holds the title, so its row id is looked up instead of inserting.
        if (result_int2 > 0 || result_int > 0) {
            // The file is already in the media store: look up its row to build the ringtone uri
            var cur2: Cursor? = null
            try {
                var base2: Uri? = null
                var ringUri: Uri? = null
                // Exactly one match selects a table; with more than one match cur2 stays null, and
                // cur2!! throws into the outer catch, which only logs.
                if (result_int2 == 1) {
                    cur2 =
                        this.contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            null
                        )
                    base2 = Uri.parse("content://media/external/audio/media")
                } else if (result_int == 1) {
                    cur2 =
                        this.contentResolver.query(
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            null
                        )
                    base2 = Uri.parse("content://media/internal/audio/media")
                }
                // Case-sensitive TITLE scan; the first match's _ID builds ringUri under base2.
                cur2?.moveToFirst()
                while (!cur2!!.isAfterLast) {
                    val currentTitle = cur2.getString(cur2.getColumnIndex("TITLE"))
                    if (title.compareTo(
                            currentTitle,
                            ignoreCase = false
                        ) == 0
                    ) {
                        val idIndex = cur2.getColumnIndex(MediaStore.MediaColumns._ID)
                        val idValue = cur2.getInt(idIndex)
                        ringUri = Uri.withAppendedPath(base2, "" + idValue)
                        break
                    }
                    cur2.moveToNext()
                }
                // The contact row is addressed by the _ID read from the picker cursor, and
                // CUSTOM_RINGTONE receives the audio row uri as a string. The toast and
                // interstitial appear only when the update changed at least one row; zero rows
                // means silence.
                if (ringUri != null) {
                    try {
                        val contactId = cur!!.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                        val selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                        val contentValues: ContentValues = ContentValues()
                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contact_id)
                        contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString())
                        val updated_uri_int: Int =
                            this.contentResolver.update(
                                selectedContactUri,
                                contentValues,
                                null,
                                null
                            )
                        if (updated_uri_int > 0) {
                            Toast.makeText(
                                this,
                                getString(R.string.contact_ringtone),
                                Toast.LENGTH_SHORT
                            ).show()
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            }
                        }
                    } catch (exxx: Exception) {
                        Log.d("exceptionnew", exxx.toString())
                    }
                } else {
                    Log.d("exceptionnew", "Mosa")
                }
                // Closes the MediaStore cursor; the contact cursor stays open until the end of the
                // method.
                cur2.close()
            } catch (exxx: Exception) {
                cur2?.close()
                Log.d("exceptionnew", exxx.toString())
            }
        }
        else {
            // Insert branch: a null base makes base!! throw, which is logged by the outer catch
            // with no toast.
            try {
                val uri =
                    resolver.insert(
                        base!!,
                        contentValues
                    )
                try {
                    // cur?. yields null when the contact query returned no cursor, and that null
                    // id is then appended to the Contacts uri.
                    val contactId = cur?.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                    val selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                    val contentValues = ContentValues()
                    contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contact_id)
                    // If the insert returned null, uri?.toString() is null and CUSTOM_RINGTONE is
                    // written as null. This branch shows the toast but never the interstitial.
                    contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri?.toString())
                    val updated_uri_int: Int =
                        this.contentResolver.update(
                            selectedContactUri,
                            contentValues,
                            null,
                            null
                        )
                    if (updated_uri_int > 0) {
                        Toast.makeText(
                            this,
                            getString(R.string.contact_ringtone),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (exxx: Exception) {
                    Log.d("exceptionnew", exxx.toString())
                }
            } catch (exx: Exception) {
                Log.d("exceptionnew", exx.toString())
            }

        }
        // Closes the contact cursor after either branch. An exception thrown before the branches,
        // such as from moveCropMM or the query, leaves this line unreached.
        cur?.close()
    }

    /**
     * removeCallbacksAndMessages(null) clears everything pending on mHandler, not only the
     * progress runnable. The progress is reset so the next play starts at 0. play is cleared by
     * the caller, not here.
     */
    private fun stopRingtone() {
        player?.stop()
        playStopBtn.setImageResource(R.drawable.play_edit_btn)
        mHandler.removeCallbacks(runnable)
        mHandler.removeCallbacksAndMessages(null)
        seekTimer.progress=0
    }

    /**
     * The current seek progress is passed as the start position, so a point chosen while stopped
     * is honored. The first progress tick comes 100 ms later.
     */
    private fun playRingtone() {
        playStopBtn.setImageResource(R.drawable.stop_edit_btn)
        player?.playEditWithStart(playStopBtn, ringtone!!,seekTimer.progress)
        mHandler.postDelayed(runnable, 100)
    }

    /**
     * Attaches every click and editor listener once, from init.
     */
    private fun buttons() {
        edit()
        save()
        ringtoneBtn()
        alarmBtn()
        notificationBtn()
        backwardBtn()
        shareBtn()
        contacts()
        playBtn()
        forwardBtn()
    }

    /**
     * The edit button makes the field focusable, selects all of its text, forces the soft keyboard
     * and sets the IME action to Done, so the editor listener below receives IME_ACTION_DONE.
     */
    private fun edit() {
        editNameBtn.setOnClickListener {
            ringtoneName.setFocusableInTouchMode(true)
            ringtoneName.setFocusable(true)
            ringtoneName!!.requestFocus()
            ringtoneName!!.setSelection(0, ringtoneName.text.length)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInputFromWindow(editS.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
            ringtoneName.imeOptions = EditorInfo.IME_ACTION_DONE
        }
        // The name is accepted only when it is non-empty and FileManager.fileExist returns false.
        // Acceptance stores the current (old) name in MainActivity.renameName. Returning false
        // leaves the action unconsumed, so the widget's default handling still runs.
        ringtoneName.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if (p1==EditorInfo.IME_ACTION_DONE)
                {
                    if (ringtoneName.text.isNotEmpty())
                    {
                        if (!FileManager.fileExist(this@CropActivity, ringtoneName.text.toString()))
                        {
                            rename=true
                            MainActivity.renameName = ringtone?.name!!
                        }
                        else
                        {
                            Toast.makeText(this@CropActivity,"Name has taken, try another one!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else
                    {
                        Toast.makeText(this@CropActivity,"Name can not be empty", Toast.LENGTH_SHORT).show()
                    }
                }
                return false
            }
        })
    }

    /**
     * The save click is ignored within 1000 ms of any other debounced click.
     */
    private fun save() {
        saveBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {

                mLastClick = SystemClock.elapsedRealtime()
            saveMoveRename()
            }
        }
    }

    /**
     * The type is stored before the checks. If write-settings access is missing, only the settings
     * dialog appears and this click goes no further.
     */
    private fun ringtoneBtn() {
        ringtoneBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {

                mLastClick = SystemClock.elapsedRealtime()
            ringtoneType=RingtoneManager.TYPE_RINGTONE
            if (checkSystemPermission()) {
                checkPermission()
            }
        }
        }
    }

    /**
     * Same flow as ringtoneBtn, with TYPE_ALARM as the target.
     */
    private fun alarmBtn() {
        alarmBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {

                mLastClick = SystemClock.elapsedRealtime()
            ringtoneType=RingtoneManager.TYPE_ALARM
            if (checkSystemPermission()) {
                checkPermission()
            }
        }
        }
    }

    /**
     * The messageBtn view drives the notification type.
     */
    private fun notificationBtn() {
        messageBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {

                mLastClick = SystemClock.elapsedRealtime()
            ringtoneType=RingtoneManager.TYPE_NOTIFICATION
            if (checkSystemPermission()) {
                checkPermission()
            }
        }
        }
    }

    /**
     * Needs write-settings access first, then both storage and contacts permissions, before the
     * picker opens.
     */
    private fun contacts() {
        contactBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {

                mLastClick = SystemClock.elapsedRealtime()
            if (checkSystemPermission()) {
                checkPermissionsContacts()
            }
        }
        }
    }

    /**
     * Uses a shorter 300 ms window. The ringtone goes to ShareActivity as an extra under the
     * share_int key, carrying whatever pathSong it holds now.
     */
    private fun shareBtn() {
        shareBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 300) {

                mLastClick = SystemClock.elapsedRealtime()
            val intent=Intent(this, ShareActivity::class.java)
            intent.putExtra(getString(R.string.share_int), ringtone!!)
            startActivity(intent)
        }
        }
    }

    /**
     * The play flag is flipped after the action, so it reflects the state that stopRingtone or
     * playRingtone just produced.
     */
    private fun playBtn() {
        playStopBtn.setOnClickListener {
            if (play)
            {
                stopRingtone()
                play=false
            }
            else
            {
                playRingtone()
                play=true
            }
        }
    }

    /**
     * The bar moves by 5 units while player?.forward() moves the audio by its own amount. During
     * playback, the runnable's next tick overwrites the bar with the player's real position.
     */
    private fun forwardBtn() {
        forwardBtn.setOnClickListener {
            seekTimer.progress= seekTimer.progress+5
            player?.forward()
        }
    }

    /**
     * Mirror of forwardBtn: the bar moves back 5 units, and SeekBar clamps at 0.
     */
    private fun backwardBtn() {
        backwardBtn.setOnClickListener {
            seekTimer.progress= seekTimer.progress-5
            player?.backward()
        }
    }

    /**
     * Below M this is always true. From M on, it returns Settings.System.canWrite; when that is
     * false, a dialog offers the write-settings screen for this package, and false is returned so
     * the caller stops.
     */
    private fun checkSystemPermission(): Boolean {
        var flag = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this)
            if (!flag) {
                val alertDialog = AlertDialog.Builder(this,R.style.CustomDialogTheme)
                alertDialog.setTitle(getString(R.string.permission_denied))
                alertDialog.setMessage(
                    getString(R.string.permission_write_settings_ringtone_settings)
                )
                alertDialog.setPositiveButton(resources.getString(R.string.goToSettings)) { dialog, which ->
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.fromParts("package", alertDialog.context.packageName, null)
                    startActivityForResult(intent, Constants.WRITE_SETTINGS)
                }
                alertDialog.setNegativeButton(getString(R.string.cancel), null)
                alertDialog.show()
            }
        }

        return flag
    }

    /**
     * With storage permission, setRingtone runs immediately. Otherwise a rationale dialog or a
     * request with WRITE_EXT_MEM is shown, and setRingtone is not called here.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // The rationale is true when the user denied the permission earlier without choosing
            // never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_EXTERNAL_STORAGE
                )
            ) {
                showPermissionExplanation()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(WRITE_EXTERNAL_STORAGE),
                    Constants.WRITE_EXT_MEM
                )
            }
        } else {
            setRingtone()
        }
    }

    /**
     * Both missing: a combined rationale, or a direct request (WRITE_CONTACTS_AND_STORAGE) only
     * when neither permission wants a rationale. Only storage missing uses WRITE_EXT, only contacts
     * missing uses WRITE_CONT. The picker opens only when both are granted.
     */
    private fun checkPermissionsContacts() {
        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_EXTERNAL_STORAGE
                )
                && ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_CONTACTS
                )
            ) {
                showPermissionExplanationForBoth()
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_EXTERNAL_STORAGE
                )
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_CONTACTS
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(WRITE_EXTERNAL_STORAGE, WRITE_CONTACTS),
                    Constants.WRITE_CONTACTS_AND_STORAGE
                )
            } else {
                // Reached when exactly one of the two wants a rationale; for example, storage was
                // denied once but contacts was never asked.
                showPermissionExplanationForBoth()
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_EXTERNAL_STORAGE
                )
            ) {
                showPermissionExplanationWrite()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(WRITE_EXTERNAL_STORAGE),
                    Constants.WRITE_EXT
                )
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    WRITE_CONTACTS
                )
            ) {
                showPermissionExplanationContacts()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(WRITE_CONTACTS),
                    Constants.WRITE_CONT
                )
            }
        } else {
            openContacts()
        }
    }

    /**
     * Yes re-requests both permissions under the same code used by the direct request in
     * checkPermissionsContacts; No only closes the dialog.
     */
    private fun showPermissionExplanationForBoth() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionContactAndExternal))
        alertDialog.setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
            ActivityCompat.requestPermissions(
                this, arrayOf(WRITE_EXTERNAL_STORAGE, WRITE_CONTACTS),
                Constants.WRITE_CONTACTS_AND_STORAGE
            )
        }
        alertDialog.setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
            //Do nothing
        }
        alertDialog.show()
    }

    /**
     * Rationale for contacts alone; Yes requests WRITE_CONTACTS under WRITE_CONT.
     */
    private fun showPermissionExplanationContacts() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionContact))
        alertDialog.setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
            ActivityCompat.requestPermissions(
                this, arrayOf(WRITE_CONTACTS),
                Constants.WRITE_CONT
            )
        }
        alertDialog.setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
            //Do nothing
        }
        alertDialog.show()
    }

    /**
     * Storage rationale for the contacts flow; it uses WRITE_EXT, not the WRITE_EXT_MEM code of
     * the ringtone flow, which keeps the two flows' request codes apart.
     */
    private fun showPermissionExplanationWrite() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionWriteExternalStorage))
        alertDialog.setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
            ActivityCompat.requestPermissions(
                this, arrayOf(WRITE_EXTERNAL_STORAGE),
                Constants.WRITE_EXT
            )
        }
        alertDialog.setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
            //Do nothing
        }
        alertDialog.show()
    }

    /**
     * Only a settings button is offered; it opens this app's details screen under a request code
     * of its own.
     */
    private fun showPermissionExplanationDialogForBothDenied() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionContactAndExternalDenied))
        alertDialog.setPositiveButton(resources.getString(R.string.goToSettings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, Constants.WRITE_CONTACTS_AND_STORAGE_DENIED)
        }
        alertDialog.show()
    }

    /**
     * Settings-only dialog for contacts, under WRITE_CONT_DENIED.
     */
    private fun showPermissionExplanationContactsDenied() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionContactDenied))
        alertDialog.setPositiveButton(resources.getString(R.string.goToSettings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, Constants.WRITE_CONT_DENIED)
        }
        alertDialog.show()
    }

    /**
     * Settings-only dialog for storage in the contacts flow, under WRITE_EXT_DENIED.
     */
    private fun showPermissionExplanationWriteDenied() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionWriteExternalStorageDenied))
        alertDialog.setPositiveButton(resources.getString(R.string.goToSettings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, Constants.WRITE_EXT_DENIED)
        }
        alertDialog.show()
    }

    /**
     * Rationale used by checkPermission; Yes requests storage under WRITE_EXT_MEM, the same code
     * as checkPermission's direct request.
     */
    private fun showPermissionExplanation() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionWriteExternalStorage))
        alertDialog.setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
            ActivityCompat.requestPermissions(
                this, arrayOf(WRITE_EXTERNAL_STORAGE),
                Constants.WRITE_EXT_MEM
            )
        }
        alertDialog.setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
            //Do nothing
        }
        alertDialog.show()
    }

    /**
     * Settings-only dialog for storage in the ringtone flow, under WRITE_EXT_MEM_DENIED.
     */
    private fun showPermissionExplanationDenied() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(resources.getString(R.string.permission_denied))
        alertDialog.setMessage(resources.getString(R.string.permissionWriteExternalStorageDenied))
        alertDialog.setPositiveButton(resources.getString(R.string.goToSettings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, Constants.WRITE_EXT_MEM_DENIED)
        }
        alertDialog.show()
    }

    /**
     * A Google smart banner is added to the container and loaded. If that request fails, the
     * container is emptied and a Facebook 50-high banner takes its place, with every callback left
     * empty.
     */
    private fun bannerAds() {
        val adView = AdView(this)
        adView.setAdSize(AdSize.SMART_BANNER)
        adView.setAdUnitId(getString(R.string.bannerID))

        mAdView = findViewById(R.id.editSetShareActivityBanner)
        mAdView.addView(adView)
        mAdView.setGravity(Gravity.CENTER_HORIZONTAL)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode : Int) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode)
                // Removing the failed Google view first means only one banner occupies the
                // container at a time.
                mAdView.removeAllViews()
                val adView = com.facebook.ads.AdView(applicationContext, getString(R.string.facebook_banner_share_activity), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                adView.setAdListener(object : com.facebook.ads.AdListener{
                    override fun onAdClicked(p0: Ad?) {
                        // do nothing
                    }

                    override fun onAdLoaded(p0: Ad?) {
                        //do nothing
                    }

                    override fun onError(p0: Ad?, p1: AdError?) {
                        //do nothing
                    }

                    override fun onLoggingImpression(p0: Ad?) {
                        // do nothing
                    }
                })
                // Request an ad
                adView.loadAd()
                mAdView.addView(adView)
            }
        })
    }

    /**
     * Google's interstitial loads first. Closing it loads the next one, and a failed load starts
     * loading the Facebook interstitial. Facebook's dismiss and display callbacks both start a new
     * Google load.
     */
    private fun interstitialAds() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitialID)
        mInterstitialAd.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                val adRequest = AdRequest.Builder().build()
                mInterstitialAd.loadAd(adRequest)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Fall back to the Facebook interstitial
                mInterstitialAdFacebook.loadAd()
            }
        })
        // Facebook's loaded and error callbacks do nothing.
        mInterstitialAdFacebook = com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_finish_interstitial_share_activity))
        mInterstitialAdFacebook.setAdListener(object : InterstitialAdListener{
            override fun onAdClicked(p0: Ad?) {
                // do nothing
            }

            override fun onInterstitialDismissed(p0: Ad?) {
                val adRequest = AdRequest.Builder().build()
                mInterstitialAd.loadAd(adRequest)
            }

            override fun onInterstitialDisplayed(p0: Ad?) {
                val adRequest = AdRequest.Builder().build()
                mInterstitialAd.loadAd(adRequest)
            }

            override fun onAdLoaded(p0: Ad?) {
                // do nothing
            }

            override fun onError(p0: Ad?, p1: AdError?) {
                // do nothing
            }

            override fun onLoggingImpression(p0: Ad?) {
                // do nothing
            }
        })
        // First Google load; its outcome triggers the listeners set above.
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Once saved, back works normally. Otherwise a dialog asks first, and only Yes calls the
     * superclass handler.
     */
    override fun onBackPressed() {
        if (save)
        {
            super.onBackPressed()
        }
        else{
            val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
            alertDialog.setTitle(R.string.alert)
            alertDialog.setMessage(R.string.back_record)
            alertDialog.setPositiveButton(R.string.yes) { dialog, which ->
                super.onBackPressed()
            }
            alertDialog.setNegativeButton(R.string.no) { dialog, which ->
                //Do nothing
            }
            alertDialog.show()
        }
    }

    /**
     * Stops audio and the progress loop when the screen leaves the foreground and resets the
     * button icon; the play flag and seek position are left as they are.
     */
    override fun onPause() {
        super.onPause()
        player?.stop()
        playStopBtn.setImageResource(R.drawable.play_edit_btn)
        mHandler.removeCallbacks(runnable)

    }

    /**
     * Only PICK_CONTACT is handled. A cancelled pick gives null data, so contactData!! throws, and
     * that exception, like any from setContactRingtone, is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.PICK_CONTACT) {
            try {
                val contactData = data?.data
                setContactRingtone(contactData!!)
            } catch (e: Exception) {
                Log.e("exceptionnew","ERROR: $e")
            }
        }
    }

}
