/*
 * Shows the user's favourite ringtones in a RecyclerView with native ad placeholders mixed in, and
 * plays one on tap with a bar visualizer. The ringtones are bundled raw resources plus files under
 * external storage Ringtones/<app name>. init builds the full list, marks favourites from
 * MainActivity.favor, copies only the favourites into mRingtones, then setData inserts
 * NativeAdItem placeholders before the adapter is created; onResume repeats this through refresh.
 * Playback goes through MusicController, and the visualizer is attached only while RECORD_AUDIO is
 * granted, with a rationale dialog otherwise. Native ads are requested from AdMob first, then from
 * Facebook's NativeAdsManager if that fails; loaded ads collect in mNativeAds and reach the
 * adapter through setNative.
 */
package com.evreno.fragments

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
 * Implements NativeAdsManager.Listener so that onAdsLoaded and onAdError receive the Facebook
 * batch that loadFbNativeAd requests.
 */
class FavouritesFragment : Fragment(), NativeAdsManager.Listener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mManager: RecyclerView.LayoutManager
    /**
     * setData and setNative cast the installed adapter to AdapterWithNative, so whatever adapter
     * is assigned here must be one or those casts throw.
     */
    lateinit var mAdapter: RecyclerView.Adapter<*>
    /**
     * Holds both Ringtone rows and NativeAdItem placeholders and is the list the adapter displays.
     * Index-based casts to Ringtone rely on the index being a ringtone row, and each change is
     * followed by notifyDataSetChanged.
     */
    val mRingtones = ArrayList<Any>()
    /**
     * Every known ringtone, favourite or not; mRingtones is filtered from it by the favorite flag.
     */
    private val list = ArrayList<Ringtone>()

    /**
     * Time of the last accepted tap on the enable-visualizer text, used for a 1000 ms debounce.
     */
    private var mLastClick: Long = 0
    /**
     * Row last handled by playThis; a repeat of the same row stops playback instead of toggling it
     * again.
     */
    private var lastPos: Int = -1
    /**
     * pos and imageV remember the row tapped while permission was missing, so playThis can act on
     * it after the permission result.
     */
    var pos: Int = -1
    var imageV: ImageView? = null

    var player: MusicController? = null

    /**
     * Index of the first ad slot; see setData for how later slots follow.
     */
    private var nativeAfterXRows = 3
    private val nativePositions: ArrayList<Int> = ArrayList()
    private val nativeAdSettings = AdapterWithNative.NativeAdSettings()

    /**
     * Ad objects from either network; set in adMob at the start of init, so later non-null
     * assertions on it hold.
     */
    private var mNativeAds: MutableList<Any>? = null

    /**
     * adsNumber is derived in setData from the list length; numberOfAds is the size of the ad list
     * last given to setNative.
     */
    private var adsNumber: Int = 0
    private var numberOfAds: Int = 0

    private var adLoader: AdLoader? = null
    private lateinit var mNativeAdsManager: NativeAdsManager
    /**
     * Set false when a load succeeds and true when it fails, by both ad networks' callbacks.
     */
    private var needNewNative = true


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_favorites, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * The order matters: mRecyclerView is assigned before setData reads its adapter (still null
     * then, so that step is skipped), mNativeAds exists before setNative uses it, mRingtones is
     * filled before setData and the adapter read it, and the player exists before squareVisualizer
     * asks it for a session.
     */
    private fun init() {
        mRecyclerView = requireView().findViewById(R.id.recFavourites)
        adMob()
        initPlayer()
        initFonts()
        initRingtones()
        initRecycler()
        squareVisualizer()
        enableText()
    }

    /**
     * Colour fields take resource ids, not resolved colours.
     */
    private fun adMob() {
        mNativeAds = ArrayList()
        nativeAdSettings.radius = resources.getBoolean(R.bool.nativeRVCtaRadius)
        nativeAdSettings.stroke = resources.getBoolean(R.bool.nativeRVCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeRecyclerCtaBGColor
        nativeAdSettings.ctaTextColor = R.color.nativeRecyclerCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFragmentTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeRecyclerCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeRecyclerBgdColor
        nativeAdSettings.nativeContainerPaddingPercent = 0.01f
        // Loading is asynchronous, so ads that arrive later reach the adapter only when setNative
        // runs again from refresh or refreshNativeAds in onResume.
        nativeAds()
    }

    private fun initPlayer() {
        player = MusicController(context!!, object : MusicController.MusicListener {
            override fun onStop() {
                // Clears every played flag when the controller stops, so no row keeps showing a
                // playing state.
                for (o in mRingtones) if (o is Ringtone) o.isPlayed = false
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun initFonts() {
        val favoritesText = requireView().findViewById<TextView>(R.id.favoritesText)
        favoritesText.typeface = MainActivity.mRobotoBold
    }

    /**
     * Each field of R.raw is one bundled sound. Its name with underscores turned to spaces becomes
     * the display name, and getInt reads the static resource id; for example, field my_tone
     * becomes "my tone".
     */
    private fun initRingtones() {
        try {
            list.clear()
            val fields = R.raw::class.java.fields
            for (i in fields.indices) {
                val name = fields[i].name
                val ringtoneName = name.replace("_", " ")
                val id = fields[i].getInt(fields[i])
                val ringtone = Ringtone(ringtoneName, false)
                ringtone.rawSong = id
                list.add(ringtone)
            }
            val root = Environment.getExternalStorageDirectory()
            val path: String =
                root.absolutePath + File.separator + "Ringtones" + File.separator + getString(R.string.app_name)
            val directory = File(path)
            // listFiles returns null when the directory is missing or not a directory, and then no
            // files are added.
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    val filePath = file.absolutePath
                    val lastIndex = file.absolutePath.lastIndexOf(File.separator)
                    // Drops the path up to the last separator and the last four characters, so
                    // /…/Ringtones/App/my_tone.mp3 gives my_tone and then "my tone".
                    val name = file.absolutePath.drop(lastIndex + 1).dropLast(4)
                    val ringtoneName = name.replace("_", " ")
                    val ob = Ringtone(ringtoneName, true)
                    ob.pathSong = filePath
                    list.add(ob)
                }
            }
        } catch (e: Exception) {
        }
        // Matches by display name; if favor holds the same name more than once, the last entry's
        // flag wins.
        for (i in list.indices) {
            for (j in MainActivity.favor.indices) {
                if (list[i].name == MainActivity.favor[j].name)
                    list[i].favorite = MainActivity.favor[j].favorites
            }
        }
        // Rebuilds the shown list with favourites only, in list order: raw resources first, then
        // files.
        mRingtones.clear()
        for (ringtone in list) {
            if (ringtone.favorite)
                mRingtones.add(ringtone)
        }
    }

    private fun initRecycler() {
        // Runs before the adapter exists, so placeholders are already in mRingtones when the
        // adapter receives it.
        setData()
        val mRv = requireView().findViewById<RecyclerView>(R.id.recFavourites)
        mManager = LinearLayoutManager(activity)
        mAdapter = RingtoneAdapter(
            activity!!, true, mRingtones,
            object : RingtoneAdapter.RingtoneListener {
                // Plays or stops the tapped row. The visualizer is released and the player stopped
                // first, so only one playback is attached at a time.
                override fun play(i: Int, image: ImageView) {
                    if (haveRecordAudioPermission()) {
                        requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).release()
                        player?.stop()
                        val ringtone = mRingtones[i] as Ringtone
                        // The tapped row's previous state is captured before every flag is
                        // cleared, then inverted: tapping the playing row stops it, and tapping
                        // any other row starts it.
                        val isPlayed = ringtone.isPlayed
                        for (o in mRingtones) if (o is Ringtone) o.isPlayed = false
                        (mRingtones[i] as Ringtone).isPlayed = !isPlayed
                        if ((mRingtones[i] as Ringtone).isPlayed) {
                            if (player != null)
                                player!!.playRecycler(mRingtones[i] as Ringtone, image)
                            // The visualizer is pointed at the player's audio session only after
                            // playRecycler has been called for the new row.
                            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer)
                                .setPlayer(player!!.getAudioSession())
                        }
                        mAdapter.notifyDataSetChanged()
                    } else {
                        // Without permission nothing plays yet; the row is saved for
                        // onRequestPermissionsResult and the permission is requested.
                        pos = i
                        imageV = image
                        askForPermission()
                    }
                }

                override fun favorite(i: Int) {}
                override fun unfavorite(i: Int) {}
                // Opens the edit/set/share screen with the tapped Ringtone as an extra, keyed by a
                // string resource.
                override fun setting(i: Int) {
                    startActivity(
                        Intent(
                            activity, EditSetShareActivity::class.java
                        )
                            .putExtra(
                                mRv.context.getString(R.string.ringtone_int),
                                mRingtones[i] as Ringtone
                            )
                    )
                }
            }, nativeAdSettings, false
        )
        mRv.layoutManager = mManager
        mRv.adapter = mAdapter
        mRecyclerView = mRv
        // Pushes any ads already loaded; with none it only records numberOfAds as 0.
        setNative(mNativeAds!!)
    }

    private fun clearPlayed() {
        for (o in mRingtones) if (o is Ringtone) o.isPlayed = false
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Rescans the ringtone directory and rebuilds the favourites list around entries already
     * shown. The raw resources are not scanned again, since list keeps the ones from
     * initRingtones.
     */
    private fun refresh() {
        try {
            val root = Environment.getExternalStorageDirectory()
            val path: String =
                root.absolutePath + File.separator + "Ringtones" + File.separator + getString(R.string.app_name)
            val directory = File(path)
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    val filePath = file.absolutePath
                    val lastIndex = file.absolutePath.lastIndexOf(File.separator)
                    val name = file.absolutePath.drop(lastIndex + 1).dropLast(4)
                    val ringtoneName = name.replace("_", " ")
                    val ob = Ringtone(ringtoneName, true)
                    ob.pathSong = filePath
                    var check = false
                    // A file whose display name is already in list, including a raw resource's
                    // name, is not added again.
                    for (ringtone in list) if (ringtone.name == ob.name) check = true
                    if (!check) list.add(ob)
                }
            }
        } catch (e: Exception) {
        }
        // A ringtone with no entry in MainActivity.favor marked as favourite is unmarked and
        // removed from the shown list.
        for (ringtone in list) {
            var isFavourite = false
            for (i in MainActivity.favor.indices) {
                if (ringtone.name == MainActivity.favor[i].name && MainActivity.favor[i].favorites) isFavourite = true
            }
            if (!isFavourite) {
                ringtone.favorite = false
                mRingtones.remove(ringtone)
            }
        }
        // Collects, in list order, every ringtone that favor currently marks as favourite.
        val uniqueRingtones = ArrayList<Ringtone>()
        for (i in list.indices) {
            for (j in MainActivity.favor.indices) {
                if (list[i].name == MainActivity.favor[j].name) {
                    if (MainActivity.favor[j].favorites) uniqueRingtones.add(
                        list[i]
                    )
                }
            }
        }
        // Only favourites not already shown are appended, so new favourites go to the end and
        // existing rows keep their order.
        for (uniqueRingtone in uniqueRingtones) {
            var check = false
            for (o in mRingtones) if (o is Ringtone) if (o == uniqueRingtone) check = true
            if (!check) mRingtones.add(uniqueRingtone)
        }
        val ringtones = mRingtones.reversed().minus(numberOfAds)
        // Every NativeAdItem placeholder is stripped so that setData below can re-insert slots for
        // the new list length.
        for (ringtone in ringtones) if (ringtone is AdapterWithNative.NativeAdItem) mRingtones.remove(
            ringtone
        )

        // Iterating over the reversed copy lets mRingtones be changed inside the loop; entries
        // named as deleted or renamed in MainActivity are removed.
        for (o in mRingtones.reversed()) if (o is Ringtone) {
            if (o.name == MainActivity.deletedName) mRingtones.remove(o)
            if (o.name == MainActivity.renameName) mRingtones.remove(o)
        }
        // Placeholders go back in before the adapter is notified, and ads are re-attached to the
        // new positions last.
        setData()
        mAdapter.notifyDataSetChanged()
        setNative(mNativeAds!!)
    }

    /**
     * With permission, configures and shows the visualizer and hides the enable prompt; without
     * it, does the reverse.
     */
    private fun squareVisualizer() {
        if (haveRecordAudioPermission()) {
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer)
                .setColor(resources.getColor(R.color.text_transparent_white_50))
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setDensity(60f)
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).setGap(2)
            // Index 0 is always a Ringtone when the list is non-empty, because the first ad slot
            // is index 3.
            if (mRingtones.isNotEmpty()) {
                requireView().findViewById<SquareBarVisualizer>(R.id.visualizer)
                    .setPlayer(player?.getAudioSessionFirst(mRingtones[0] as Ringtone)!!)
            }
            requireView().findViewById<TextView>(R.id.enableVisualizer).visibility = View.INVISIBLE
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.enableVisualizer).visibility = View.VISIBLE
        }
    }


    private fun enableText() {
        // Assigning paintFlags replaces all existing flags with underline alone.
        requireView().findViewById<TextView>(R.id.enableVisualizer).paintFlags =
            Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.enableVisualizer).setOnClickListener {
            // Taps within 1000 ms of the last accepted one are ignored.
            if (SystemClock.elapsedRealtime() - mLastClick > 1000) {
                mLastClick = SystemClock.elapsedRealtime()
                askForPermission()
            }
        }
    }

    /**
     * Runs after RECORD_AUDIO is refused, so it plays the saved row without touching the
     * visualizer. lastPos is not reset, so a second refusal for the same row only stops playback.
     */
    private fun playThis() {
        if (lastPos == pos) {
            player?.stop()
        } else {
            lastPos = pos
            player?.stop()
            val ringtone = mRingtones[pos] as Ringtone
            val isPlayed = ringtone.isPlayed
            for (o in mRingtones)
                if (o is Ringtone)
                    o.isPlayed = false
            (mRingtones[pos] as Ringtone).isPlayed = !isPlayed
            if ((mRingtones[pos] as Ringtone).isPlayed) {
                player?.playRecycler(mRingtones[pos] as Ringtone, imageV!!)
            }
            mRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    fun haveRecordAudioPermission(): Boolean {
        // context!! throws if the fragment is not attached.
        return ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Does nothing when already granted. Shows the explanation dialog when the system asks for a
     * rationale, and otherwise requests directly.
     */
    fun askForPermission() {
        if (!haveRecordAudioPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                showPermissionExplanation()
            } else // All other cases
            {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO
                    ), Constants.RECORD_PERMISSION_FAVORITES
                )
            }
        }
    }

    /**
     * Yes requests the permission again; No only closes the dialog.
     */
    private fun showPermissionExplanation() {
        val builder = AlertDialog.Builder(activity!!, R.style.CustomDialogTheme)
        builder.setTitle(getString(R.string.permission_denied))
        builder.setMessage(getString(R.string.permissionRecordAudio))
        builder.setPositiveButton(getString(R.string.yes)) { _: DialogInterface?, _: Int ->
            requestPermissions(
                arrayOf(
                    Manifest.permission.RECORD_AUDIO
                ), Constants.RECORD_PERMISSION_FAVORITES
            )
        }

        builder.setNegativeButton(getString(R.string.no)) { _: DialogInterface?, _: Int -> }
        builder.show()
    }

    /**
     * Sends the user to this app's system settings page; the return arrives in onActivityResult
     * with RECORD_PERMISSION_FAVORITES_DENIED.
     */
    private fun showPermissionExplanationDenied() {
        val builder = AlertDialog.Builder(activity!!, R.style.CustomDialogTheme)
        builder.setTitle(R.string.permission_denied)
        builder.setMessage(R.string.permissionRecordAudioDenied)
        builder.setPositiveButton(R.string.goToSettings) { _: DialogInterface?, _: Int ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", activity!!.packageName, null)
            startActivityForResult(intent, Constants.RECORD_PERMISSION_FAVORITES_DENIED)
        }
        builder.show()
    }

    /**
     * Rebuilds the list so favourite, delete and rename changes made elsewhere show, then
     * reattaches the visualizer from a released state.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        refreshNativeAds()
        requireView().findViewById<SquareBarVisualizer>(R.id.visualizer).release()
        squareVisualizer()
    }

    /**
     * Releases the visualizer, stops playback and clears played flags, so no row shows as playing
     * after the fragment returns.
     */
    override fun onPause() {
        requireView().findViewById<SquareBarVisualizer>(R.id.visualizer)?.release()
        player?.stop()
        clearPlayed()
        super.onPause()
    }

    /**
     * Releases the native ad objects of both networks.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyNativeAds()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // RECORD_PERMISSION_FAVORITES matches the requestPermissions calls. A refusal without
        // rationale plays the chosen ringtone without the visualizer. A refusal with rationale
        // shows the explanation again.
        if (requestCode == Constants.RECORD_PERMISSION_FAVORITES) {
            // A grant only sets up the visualizer; the saved row is not played.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                squareVisualizer()
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.RECORD_AUDIO
                )
            ) playThis() else showPermissionExplanation()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RECORD_PERMISSION_FAVORITES_DENIED is the return from the app settings screen, so the
        // visualizer state is re-evaluated for a permission that may have changed there.
        if (requestCode == Constants.RECORD_PERMISSION_FAVORITES_DENIED) {
            squareVisualizer()
        }
    }

    /**
     * numberOfAds is recorded even for an empty list, but the adapter gets ads and positions only
     * when at least one ad exists.
     */
    private fun setNative(nativeAds: MutableList<Any>) {
        numberOfAds = nativeAds.size
        if (nativeAds.size > 0 && mRecyclerView.adapter != null) {
            (mRecyclerView.adapter as AdapterWithNative).setNativeAds(nativeAds)
            (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
            mRecyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Slots are i*12+3 for i from 0 to size/11. For 25 items, adsNumber is 2, giving 3, 15 and 27,
     * and 27 is dropped as not below 25. Inserting in ascending order makes each slot a final
     * index in the grown list, and every index stays valid because the list only grows. An
     * existing placeholder at a slot is not duplicated. Fewer than 4 items gives no slots.
     */
    private fun setData() {
        nativePositions.clear()
        adsNumber = mRingtones.size / 11

        for (i in 0..adsNumber) {
            val position = i * 11 + nativeAfterXRows + i
            if (position < mRingtones.size) nativePositions.add(position)
        }
        for (i in nativePositions.indices) {
            if (mRingtones[nativePositions[i]] !is AdapterWithNative.NativeAdItem) mRingtones.add(
                nativePositions[i], AdapterWithNative.NativeAdItem()
            )
        }
        if (mRecyclerView.adapter != null)
            (mRecyclerView.adapter as AdapterWithNative).setNativePositions(nativePositions)
    }

    /**
     * Does nothing when the list is empty or no ads have loaded.
     */
    private fun refreshNativeAds() {
        if (mRingtones.size <= 0) return
        if (mNativeAds!!.count() > 0) setNative(mNativeAds!!)
    }

    /**
     * Destroys each ad with its own network's call, then empties the list so none is reused.
     */
    private fun destroyNativeAds() {
        if (mNativeAds!!.isEmpty()) return
        for (ob in mNativeAds!!) {
            if (ob is UnifiedNativeAd) {
                ob.destroy()
            } else if (ob is NativeAd) {
                ob.destroy()
            }
        }
        mNativeAds?.clear()
    }

    /**
     * Asks AdMob for up to 5 unified native ads and appends each as it loads. On failure, any
     * collected ads are destroyed and Facebook is tried instead.
     */
    private fun nativeAds() {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
            mNativeAds?.add(ad)
        }
        adLoader = AdLoader.Builder(context, context?.getString(R.string.adMob_native_stickers_dialog))
            .forUnifiedNativeAd { ad -> onUnifiedNativeAdLoaded(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(p1: Int) {
                    super.onAdFailedToLoad(p1)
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

    /**
     * Requests up to 5 Facebook native ads, with this fragment as the listener.
     */
    private fun loadFbNativeAd() {
        mNativeAdsManager = NativeAdsManager(context, context?.getString(R.string.facebook_native_cards_activity), 5)
        mNativeAdsManager.loadAds()
        mNativeAdsManager.setListener(this)
    }

    override fun onAdError(adError: AdError?) {
        needNewNative = true
    }

    /**
     * Pulls uniqueNativeAdCount ads from the manager into mNativeAds; they become visible the next
     * time setNative runs.
     */
    override fun onAdsLoaded() {
        needNewNative = false
        val uniqueNativeAdCount: Int = mNativeAdsManager.uniqueNativeAdCount
        for (i in 0 until uniqueNativeAdCount) {
            mNativeAds?.let {
                val nativeAd: NativeAd = mNativeAdsManager.nextNativeAd()
                it.add(nativeAd)
            }
        }
    }
}
