/*
 * Shows a list of ringtones built from the app's raw resources and from files found in a shared
 * external Ringtones folder, with playback, favorites, an audio visualizer and native ads mixed
 * into the rows. On view creation, init loads the raw and stored files into mRingtones, copies
 * saved favorites from MainActivity, inserts NativeAdItem placeholders at computed positions and
 * hands that mixed list to the adapter. Row callbacks toggle playback through MusicController or
 * open an edit screen. Playback with the visualizer needs RECORD_AUDIO and the storage scan needs
 * WRITE_EXTERNAL_STORAGE; both are requested through dialogs whose results come back by request
 * code. onResume applies the delete and rename flags left in MainActivity, rescans storage and
 * pushes ads loaded in the background into the adapter.
 */
package com.evreno.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.evreno.R
import com.evreno.activities.EditSetShareActivity
import com.evreno.activities.MainActivity
import com.evreno.adapters.AdapterWithNative
import com.evreno.adapters.RingtoneAdapter
import com.evreno.custom.visualizer.SquareBarVisualizer
import com.evreno.helpers.Constants
import com.evreno.helpers.MusicController
import com.evreno.models.Ringtone
import com.evreno.models.RingtonePref
import java.io.File

/**
 * Implements NativeAdsManager.Listener so the Facebook fallback loader can hand its loaded ads
 * back into mNativeAds.
 */
class RingtonesFragment : Fragment(), NativeAdsManager.Listener  {

    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime. The edit button and the
     * enable-visualizer text share it, so a tap within 1000 ms of an accepted tap on either one is
     * ignored.
     */
    internal var mLastClick: Long = 0
    /**
     * Holds Ringtone rows mixed with AdapterWithNative.NativeAdItem placeholders. The adapter
     * receives this same list, so every change here needs a notify call before it shows on screen.
     */
    private val mRingtones = ArrayList<Any>()
    internal lateinit var mAdapter: RecyclerView.Adapter<*>
    private lateinit var mManager: RecyclerView.LayoutManager
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Ads from either loader are collected here and given to the adapter by setNative. The list
     * stays null until adMob runs inside init.
     */
    private var mNativeAds: MutableList<Any>? = null
    private var adLoader: AdLoader? = null
    private lateinit var mNativeAdsManager: NativeAdsManager
    internal var player: MusicController? = null
    /**
     * Previous row index for playThis; -1 means none, and MusicController's onStop resets it.
     */
    private var lastPos = -1
    /**
     * Row waiting for a play request. play sets it when RECORD_AUDIO is missing, so the row can
     * still be played after the permission result.
     */
    internal var pos = -1
    /**
     * Index of the first ad placeholder; setData places further ones every 12 list positions after
     * it.
     */
    private var nativeAfterXRows = 3
    /**
     * List indices that hold placeholders, recomputed by setData and shared with the adapter.
     */
    private var nativePositions = ArrayList<Int>()
    private var adsNumber = 0
    /**
     * Size of the ad list last given to setNative, recorded even when it is zero.
     */
    private var numberOfAds = 0
    /**
     * Scratch list filled by listFilesTmp and merged into mRingtones by refreshList.
     */
    private var tmpRingtones = ArrayList<Any>()
    private var needNewNative = true
    private val nativeAdSettings: AdapterWithNative.NativeAdSettings =
        AdapterWithNative.NativeAdSettings()
    /**
     * Row icon stored with a pending play request and used later by playThis.
     */
    internal var imageV: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        refreshNativeAds()
        return inflater.inflate(R.layout.fragment_ringtones, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Order matters here. adMob must run before initRecycler because setNative dereferences
     * mNativeAds. player must exist before squareVisualizer asks it for an audio session.
     * openFavorites must run before initRecycler: it casts every element to Ringtone, and setData
     * is the step that inserts non-Ringtone placeholders.
     */
    private fun init(){
        mRecyclerView = requireView().findViewById(R.id.recRingtones)
        adMob()
        // When playback ends, every row loses its playing mark and both position trackers reset,
        // so the next tap on any row starts fresh.
        player = MusicController(context!!, object: MusicController.MusicListener {
            override fun onStop() {
                for (e in mRingtones){
                    if (e is Ringtone) {
                        e.isPlayed = false
                    }
                }
                mAdapter.notifyDataSetChanged()
                pos = -1
                lastPos = -1
            }

        })
        listRawFiles()
        canList()
        openFavorites()
        initFonts()
        initRecycler()
        squareVisualizer()
        enableText()
    }

    /**
     * Styling for the ad rows comes from resources, and then the AdMob request starts.
     */
    private fun adMob(){
        mNativeAds = ArrayList()
        nativeAdSettings.radius = resources.getBoolean(R.bool.nativeRVCtaRadius)
        nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeRVCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeRecyclerCtaBGColor
        nativeAdSettings.ctaTextColor = R.color.nativeRecyclerCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFragmentTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeRecyclerCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeRecyclerBgdColor
        nativeAdSettings.nativeContainerPaddingPercent = 0.01f
        nativeAds()
    }

    /**
     * Rebuilds mRingtones from the static int fields of R.raw, read by reflection. A resource
     * named my_tone becomes the display name "my tone", with rawSong holding its id. getInt
     * ignores its argument for a static field. An exception ends the loop silently and keeps the
     * rows added so far.
     */
    private fun listRawFiles(){
        try {
            mRingtones.clear()
            val fields = R.raw::class.java.fields
            for (count in fields.indices) {
                var resName = fields[count].name.replace("_", " ")

                val rawId = fields[count].getInt(fields[count])
                val ringtone = Ringtone(resName, false)
                ringtone.rawSong = rawId
                mRingtones.add(ringtone)
            }
        } catch (e: Exception){

        }
    }

    /**
     * Without write permission, the storage rows are added later by onRequestPermissionsResult
     * once the request is granted.
     */
    private fun canList(){
        if (this.haveWritePermission()){
            listFiles()
        } else {
            askForWritePermission()
        }
    }
    /**
     * Appends one Ringtone per regular file after the raw rows. A missing or unreadable folder
     * makes listFiles return null, and nothing is added. The name drops the directory and the last
     * four characters and turns underscores into spaces, so .../Good_Morning.mp3 becomes "Good
     * Morning". The adapter is not notified here.
     */
    private fun listFiles(){
        // The shared external storage folder that FileManager saves ringtones into.
        val path =  Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + getString(R.string.app_name)
        val files = File(path).listFiles()
        if (files != null){
            for (file in files){
                if (file.isFile){
                    val filePath = file.absolutePath
                    Log.e("exceptionnew", filePath)
                    val index = file.absolutePath.lastIndexOf(File.separator)
                    val fileName = file.absolutePath.drop(index + 1).dropLast(4).replace("_", " ")
                    val ringtone = Ringtone(fileName, true)
                    ringtone.pathSong = filePath
                    mRingtones.add(ringtone)
                }
            }
        }
    }

    /**
     * Names files the same way as listFiles, but the results replace tmpRingtones instead of
     * joining the shown list.
     */
    private fun listFilesTmp(){
        // Scans the same folder as listFiles().
        val path: String =  Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + getString(R.string.app_name)
        val files = File(path).listFiles()
        tmpRingtones.clear()
        if (files != null){
            for (file in files){
                if (file.isFile){
                    val filePath = file.absolutePath
                    val index = file.absolutePath.lastIndexOf(File.separator)
                    val fileName = file.absolutePath.drop(index + 1).dropLast(4).replace("_", " ")
                    val ringtone = Ringtone(fileName, true)
                    ringtone.pathSong = filePath
                    tmpRingtones.add(ringtone)
                }
            }
        }
    }

    /**
     * Copies the saved favorite flag onto each ringtone whose name matches. If favor holds the
     * same name twice, the later entry wins.
     */
    private fun openFavorites(){
        for (i in 0 until mRingtones.size){
            for (j in 0 until MainActivity.favor.size){
                if ((mRingtones[i] as Ringtone).name == MainActivity.favor[j].name) {
                    (mRingtones[i] as Ringtone).favorite = MainActivity.favor[j].favorites
                }
            }
        }
    }

    private fun initFonts(){
        var text = requireView().findViewById<TextView>(R.id.favoritesText)
        text.typeface = MainActivity.mRobotoBold
        text = requireView().findViewById(R.id.enableVisualizer)
        text.typeface = MainActivity.mRobotoRegular
    }

    /**
     * setData runs before the adapter is built, so the placeholders are already in the list the
     * adapter receives.
     */
    private fun initRecycler(){
        setData()
        mRecyclerView = requireView().findViewById(R.id.recRingtones)
        mManager = LinearLayoutManager(activity)
        // The adapter is built as RingtoneAdapter, yet setNative and setData cast it to
        // AdapterWithNative, so it has to be one.
        mAdapter = RingtoneAdapter(activity!!, false, mRingtones, object : RingtoneAdapter.RingtoneListener {
            override fun setting(pos: Int) {
                // Example: a tap at 5000 ms after a tap accepted at 4500 ms is dropped, while a
                // tap at 5600 ms is accepted.
                if (SystemClock.elapsedRealtime() - mLastClick > 1000) {
                    mLastClick = SystemClock.elapsedRealtime()
                    // Playback stops before the edit screen opens. DELETE_RECORD goes to the
                    // host activity, not this fragment.
                    player?.stop()
                    clearPlayed()
                    activity?.startActivityForResult(
                        Intent(activity, EditSetShareActivity::class.java).putExtra(
                            mRecyclerView.context.getString(R.string.ringtone_int),
                            mRingtones[pos] as Ringtone
                        ).putExtra(
                            mRecyclerView.context.getString(R.string.from_ringtone_int), true
                        ), Constants.DELETE_RECORD
                    )
                }
            }

            // With permission, this toggles the tapped row and ties the visualizer to the new
            // audio session. Without permission, it saves the request and asks for RECORD_AUDIO.
            override fun play(pos: Int, imageV: ImageView) {
                if (haveRecordAudioPermission()) {
                    // The visualizer is released from the old session before playback stops.
                    requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).release()
                    player?.stop()
                    // The row's state is read before all rows are cleared. Tapping the playing row
                    // therefore stops it, and tapping another row moves playback to that row.
                    val played = (mRingtones[pos] as Ringtone).isPlayed
                    for (e in mRingtones){
                        if (e is Ringtone) {
                            e.isPlayed = false
                        }
                    }
                    (mRingtones[pos] as Ringtone).isPlayed = !played
                    if ((mRingtones[pos] as Ringtone).isPlayed) {
                        player?.playRecycler(mRingtones[pos] as Ringtone, imageV)
                        // The visualizer follows the new session only when a row starts. After a
                        // stop it stays released.
                        requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setPlayer(
                            player?.getAudioSession()!!
                        )
                    }
                    mAdapter.notifyDataSetChanged()
                } else {
                    // Saved so that playThis can act on this row after the permission result.
                    this@RingtonesFragment.pos = pos
                    this@RingtonesFragment.imageV = imageV
                    askForPermission()
                }
            }

            override fun favorite(pos: Int) {
                (mRingtones[pos] as Ringtone).favorite = !(mRingtones[pos] as Ringtone).favorite
                // Records the flag after it flips, so the stored entry holds the new state.
                MainActivity.addFavorite(RingtonePref((mRingtones[pos] as Ringtone).name, (mRingtones[pos] as Ringtone).favorite))
                mAdapter.notifyDataSetChanged()
            }

            override fun unfavorite(pos: Int) {
                // Unlike favorite, the entry is removed using the flag before it flips.
                MainActivity.removeFavorite(RingtonePref((mRingtones[pos] as Ringtone).name, (mRingtones[pos] as Ringtone).favorite))
                (mRingtones[pos] as Ringtone).favorite = !(mRingtones[pos] as Ringtone).favorite
                mAdapter.notifyDataSetChanged()
            }

        }, nativeAdSettings, false)
        mRecyclerView.layoutManager = mManager
        mRecyclerView.adapter = mAdapter
        setNative(mNativeAds!!)
    }

    /**
     * Plays the pending row without the visualizer; it runs when RECORD_AUDIO is refused and no
     * rationale is due. If the same row is requested twice this way, lastPos equals pos and the
     * row stops. imageV must have been stored by play first.
     */
    private fun playThis(){
        if (lastPos == pos) {
            player?.stop()
            lastPos = -1
            pos = -1
        } else {
            lastPos = pos
            player?.stop()
            val played = (mRingtones[pos] as Ringtone).isPlayed
            for (e in mRingtones){
                if (e is Ringtone) {
                    e.isPlayed = false
                }
            }
            (mRingtones[pos] as Ringtone).isPlayed = !played
            if ((mRingtones[pos] as Ringtone).isPlayed) {
                player?.playRecycler(mRingtones[pos] as Ringtone, imageV!!)
            }
            mRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears every playing mark and redraws; placeholder rows are skipped by the type check.
     */
    internal fun clearPlayed(){
        for (e in mRingtones){
            if (e is Ringtone) {
                e.isPlayed = false
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Takes the audio session for the first list item. That item is a Ringtone because the first
     * placeholder sits at index 3. Without permission, the underlined enable text shows in place
     * of the bars.
     */
    private fun squareVisualizer() {
        if (this.haveRecordAudioPermission()) {
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setColor(
                resources.getColor(
                    R.color.text_transparent_white_50
                )
            )
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setDensity(60f)
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setGap(2)
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setPlayer(
                player?.getAudioSessionFirst(mRingtones[0] as Ringtone)!!
            )
            requireView().findViewById<TextView>(R.id.enableVisualizer).visibility = View.INVISIBLE
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).visibility = View.VISIBLE
        } else {
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.enableVisualizer).visibility = View.VISIBLE
        }
    }



    /**
     * Turns the enable text into a tappable label that asks for RECORD_AUDIO under
     * RECORD_PERMISSION_ENABLE.
     */
    private fun enableText(){
        requireView().findViewById<TextView>(R.id.enableVisualizer).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.enableVisualizer).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if (SystemClock.elapsedRealtime() - mLastClick > 1000){
                    mLastClick = SystemClock.elapsedRealtime()
                    askForPermissionFromEnable()
                }
            }
        })
    }

    /**
     * Runs on every resume. It releases the visualizer first so squareVisualizer can attach a new
     * session, and does nothing without permission.
     */
    private fun refresh(){
        if (this.haveRecordAudioPermission()) {
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.enableVisualizer).visibility =
                View.INVISIBLE
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).release()
            this.squareVisualizer()
        }
    }

    /**
     * Adds files that appeared in storage since the list was built, comparing by Ringtone
     * equality. New rows go at the end and get no new ad placeholders. Without write permission,
     * tmpRingtones keeps its previous contents. Favorites are then applied again, with a type
     * check because the list now holds placeholders.
     */
    private fun refreshList(){
        if (this.haveWritePermission()){
            listFilesTmp()
        }
        for (e in tmpRingtones){
            if (e is Ringtone) {
                var isIn = false
                for (j in mRingtones) {
                    if (e == j) {
                        isIn = true
                    }
                }
                if (!isIn) {
                    mRingtones.add(e)
                }
            }
        }
        for (e in MainActivity.favor){
            for (j in mRingtones){
                if (j is Ringtone) {
                    if (e.name == j.name) {
                        j.favorite = e.favorites
                    }
                }
            }
        }
        // Looks the RecyclerView up again with safe calls, so a missing view or adapter skips the
        // redraw.
        requireView().findViewById<RecyclerView>(R.id.recRingtones)?.adapter?.notifyDataSetChanged()
    }

    private fun refreshListAfterDelete(){
        // The loop walks a reversed copy, so removing from mRingtones does not disturb it. Every
        // row carrying the deleted name is removed.
        for(e in mRingtones.reversed()) {
            if (e is Ringtone) {
                if (e.name == MainActivity.deletedName) {
                    mRingtones.remove(e)
                }
            }
        }
        // Removes the placeholders so that setData can insert them again at positions computed
        // from the shorter list.
        for (k in mRingtones.reversed().minus(numberOfAds)){
            if (k is AdapterWithNative.NativeAdItem){
                mRingtones.remove(k)
            }
        }
        // setData rebuilds the placeholders, the adapter redraws, and setNative then hands over
        // the ads and the new positions.
        this.setData()
        mAdapter.notifyDataSetChanged()
        this.setNative(mNativeAds!!)
    }

    /**
     * Removes rows with the old name. The file under its new name comes back through a later
     * refreshList scan, such as the one onResume posts.
     */
    private fun refreshListAfterRename(){
        for(e in mRingtones.reversed()) {
            if (e is Ringtone) {
                if (e.name == MainActivity.renameName) {
                    mRingtones.remove(e)
                }
            }
        }
        for (k in mRingtones.reversed().minus(numberOfAds)){
            if (k is AdapterWithNative.NativeAdItem){
                mRingtones.remove(k)
            }
        }
        this.setData()
        mAdapter.notifyDataSetChanged()
        this.setNative(mNativeAds!!)
    }

    /**
     * Both checks dereference context, so they are only used while the fragment is attached.
     */
    private fun haveWritePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    internal fun haveRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The rationale dialog appears first when the system says an explanation is due. Otherwise the
     * system request goes out directly.
     */
    internal fun askForPermission() {
        if (!this.haveRecordAudioPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                showPermissionExplanation()
            } else {
                // RECORD_PERMISSION means playback triggered the request, RECORD_PERMISSION_ENABLE
                // means the visualizer text did, and WRITE_PERMISSION asks for write access.
                // onRequestPermissionsResult branches on these.
                this.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    Constants.RECORD_PERMISSION
                )
            }
        }
    }

    /**
     * Same flow as askForPermission, for storage access under WRITE_PERMISSION.
     */
    private fun askForWritePermission() {
        if (!this.haveWritePermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                showPermissionWriteExplanation()
            } else {
                this.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Constants.WRITE_PERMISSION
                )
            }
        }
    }

    /**
     * Same flow as askForPermission, but under RECORD_PERMISSION_ENABLE, so a refusal can lead to
     * the settings dialog.
     */
    private fun askForPermissionFromEnable() {
        if (!this.haveRecordAudioPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                showPermissionExplanationFromEnable()
            } else {
                this.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    Constants.RECORD_PERMISSION_ENABLE
                )
            }
        }
    }

    /**
     * Yes repeats the request under RECORD_PERMISSION, and No only closes the dialog.
     */
    private fun showPermissionExplanation() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(getString(R.string.permission_denied))
        builder.setMessage(getString(R.string.permissionRecordAudio))
        builder.setPositiveButton(getString(R.string.yes), object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    Constants.RECORD_PERMISSION
                )
            }
        })

        builder.setNegativeButton(getString(R.string.no), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

            }
        })
        builder.show()
    }

    /**
     * Yes repeats the storage request under WRITE_PERMISSION, and No only closes the dialog.
     */
    private fun showPermissionWriteExplanation() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(getString(R.string.permission_denied))
        builder.setMessage(getString(R.string.permissionWriteExternalStorage))
        builder.setPositiveButton(getString(R.string.yes), object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Constants.WRITE_PERMISSION
                )
            }
        })
        builder.setNegativeButton(getString(R.string.no), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

            }
        })
        builder.show()
    }

    /**
     * Yes repeats the request under RECORD_PERMISSION_ENABLE, and No only closes the dialog.
     */
    private fun showPermissionExplanationFromEnable() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(getString(R.string.permission_denied))
        builder.setMessage(getString(R.string.permissionRecordAudio))
        builder.setPositiveButton(getString(R.string.yes), object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    Constants.RECORD_PERMISSION_ENABLE
                )
            }
        })
        builder.setNegativeButton(getString(R.string.no), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

            }
        })
        builder.show()
    }

    /**
     * Used after a refusal where the system will not ask again. The button opens this app's
     * details page in system settings.
     */
    private fun showPermissionExplanationDenied() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(R.string.permission_denied)
        builder.setMessage(R.string.permissionRecordAudioDenied)
        builder.setPositiveButton(R.string.goToSettings, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", activity!!.packageName, null)
                intent.data = uri
                // RECORD_PERMISSION_DENIED makes onActivityResult re-check the permission and set
                // up the visualizer again.
                startActivityForResult(intent, Constants.RECORD_PERMISSION_DENIED)
            }
        })
        builder.show()
    }

    /**
     * The storage counterpart. No handler for its result code appears in onActivityResult.
     */
    private fun showPermissionExplanationWriteDenied() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(R.string.permission_denied)
        builder.setMessage(R.string.permissionWriteExternalStorageDenied)
        builder.setPositiveButton(R.string.goToSettings, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", activity!!.packageName, null)
                intent.data = uri
                // WRITE_PERMISSION_DENIED is used for the write-permission settings screen.
                startActivityForResult(intent, Constants.WRITE_PERMISSION_DENIED)
            }
        })
        builder.show()
    }

    /**
     * Stopping and clearing here keeps rows from showing as playing when the user returns.
     */
    override fun onPause() {
        player?.stop()
        clearPlayed()
        super.onPause()
    }

    /**
     * Each flag is reset right after use, so each delete or rename is applied once.
     */
    override fun onResume() {
        if (MainActivity.deleted){
            this.refreshListAfterDelete()
            MainActivity.deleted = false
        }
        if (MainActivity.rename){
            this.refreshListAfterRename()
            MainActivity.rename = false
        }
        this.refresh()
        // The first resume only sets the flag. Later resumes rescan storage after 400 ms, if the
        // view is still there by then.
        if (MainActivity.first) {
            Handler().postDelayed({
                if (view != null) this.refreshList()
            }, 400)
        } else {
            MainActivity.first = true
        }
        super.onResume()
        // Ads that loaded since the last pass reach the adapter here.
        refreshNativeAds()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // A grant only sets up the visualizer; the pending row is not started. A refusal with
            // no rationale due still plays the pending row through playThis.
            Constants.RECORD_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    squareVisualizer()
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity!!,
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    playThis()
                } else {
                    showPermissionExplanation()
                }
            }
            // A refusal with no rationale due leads to the settings dialog instead of playback.
            Constants.RECORD_PERMISSION_ENABLE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    squareVisualizer()
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity!!,
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    showPermissionExplanationDenied()
                } else {
                    showPermissionExplanation()
                }
            }
            // A grant appends the storage rows to the list.
            Constants.WRITE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listFiles()
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    showPermissionExplanationWriteDenied()
                } else {
                    showPermissionWriteExplanation()
                }
            }
        }
    }

    /**
     * squareVisualizer checks the permission again, so coming back from settings without granting
     * keeps the enable text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.RECORD_PERMISSION_DENIED){
            this.squareVisualizer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the loaded ad objects when the fragment itself goes away.
        destroyNativeAds()
    }

    /* ---------------------------Native Ads --------------------------------------*/

    private fun setNative(nativeAds: List<Any>){
        // The ads and positions reach the adapter only when there is at least one ad and an
        // adapter is attached.
        numberOfAds = nativeAds.size
        if (nativeAds.size > 0){
            if (mRecyclerView.adapter != null) {
                (mRecyclerView.adapter as AdapterWithNative)
                    .setNativeAds(nativeAds)
                (mRecyclerView.adapter as AdapterWithNative)
                    .setNativePositions(nativePositions)
                mRecyclerView.adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Example with 25 items: adsNumber is 25 / 11 = 2. i = 0 gives 3, i = 1 gives 15, and i = 2
     * gives 27, which is not below 25. Placeholders land at 3 and 15.
     */
    private fun setData(){
        nativePositions.clear()
        adsNumber = mRingtones.size / 11
        var i = 0
        while (i < adsNumber + 1){
            if (nativeAfterXRows + i*11 + i < mRingtones.size){
                nativePositions.add(i*11 + nativeAfterXRows + i)
            }
            i += 1
        }

        // A placeholder is inserted only where none already sits, so running setData again on an
        // unchanged list adds nothing. Each insert shifts later items by one, and the + i term
        // already counts that shift: indices 4 to 14 hold the 11 rows between ads.
        for (j in 0 until nativePositions.size){
            if (mRingtones[nativePositions[j]] !is AdapterWithNative.NativeAdItem){
                mRingtones.add(nativePositions[j], AdapterWithNative.NativeAdItem())
            }
        }

        // The adapter is null on the first call from initRecycler, because it is attached
        // afterwards.
        if (mRecyclerView.adapter != null){
            (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
        }
    }

    /**
     * Returns early while the list is empty, and does nothing until at least one ad has been
     * collected.
     */
    private fun refreshNativeAds() {
        if (mRingtones.size <= 0){
            return
        }

        if (mNativeAds?.size!! > 0) {
            setNative(mNativeAds!!)
        }
    }

    /**
     * Both ad types are destroyed before the list is cleared.
     */
    private fun destroyNativeAds() {
        if ( mNativeAds?.isEmpty()!!) {
            return
        }
        for (ad in mNativeAds!!) {
            if (ad is UnifiedNativeAd){
                ad.destroy()
            } else if (ad is NativeAd){
                ad.destroy()
            }
        }
        mNativeAds?.clear()
    }

    override fun onAdError(adError: AdError?) {
        // needNewNative records whether the last load attempt failed.
        needNewNative = true
    }

    /**
     * Takes as many ads as the manager reports as unique. They reach the adapter only on a later
     * setNative call, such as the one from onResume.
     */
    override fun onAdsLoaded() {
        needNewNative = false
        val nativeAdsToLoad = mNativeAdsManager.uniqueNativeAdCount
        for (i in 0 until nativeAdsToLoad) {
            if (mNativeAds != null) {
                val ad: NativeAd = mNativeAdsManager.nextNativeAd()
                mNativeAds?.add(ad)
            }
        }
    }

    private fun loadFbNativeAd(){
        // Requests up to 5 ads; the listener is set right after loadAds.
        mNativeAdsManager = NativeAdsManager(context, context?.getString(R.string.facebook_native_cards_activity), 5)
        mNativeAdsManager.loadAds()
        mNativeAdsManager.setListener(this)
    }

    private fun nativeAds(){
        // Requests up to 5 AdMob unified native ads, and each loaded ad is appended to mNativeAds.
        adLoader = AdLoader.Builder(context, context?.getString(R.string.adMob_native_stickers_dialog))
            .forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
            { unifiedNativeAd ->
                run {
                    mNativeAds?.add(unifiedNativeAd)
                }
            }).withAdListener(object : AdListener() {
                // On failure, the ads collected so far are destroyed and the Facebook manager is
                // tried instead.
                override fun onAdFailedToLoad(p0: Int) {
                    super.onAdFailedToLoad(p0)
                    needNewNative = true
                    destroyNativeAds()
                    loadFbNativeAd()
                }
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    needNewNative = false
                }
            }).build()
        adLoader?.loadAds(AdRequest.Builder().build(), 5)
    }

}
