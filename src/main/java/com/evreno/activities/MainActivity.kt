/*
 * Runs the app's main screen: a pager of fragments with icon tabs, a banner ad area, and a
 * favorites list shared through the companion object. On create it sets up preferences, ads,
 * favorites, the pager and fonts, in that order. Favorites are read from preferences into the
 * static list at start. They are written back as two parallel lists on stop, on destroy and when
 * the user confirms exit. The banner first requests an AdMob ad and, if that fails, puts a
 * Facebook banner in the same container.
 */
package com.evreno.activities

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.evreno.R
import com.evreno.adapters.PagerAdapter
import com.evreno.custom.CustomViewPager
import com.evreno.helpers.FileManager
import com.evreno.helpers.LoadingScreen
import com.evreno.helpers.PrefManager
import com.evreno.models.RingtonePref

class MainActivity: AppCompatActivity() {
    private lateinit var mAdView: RelativeLayout
    private lateinit var fragmentAdapter: PagerAdapter
    private lateinit var mLoadingScreen: LoadingScreen
    private val navIcon = intArrayOf(R.drawable.ringtones_ic, R.drawable.record_ic, R.drawable.favourites_ic,
        R.drawable.share_ic, R.drawable.settings_btn)
    private var shouldShowAd = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()

    }

    /**
     * PrefManager is set up first because loadFavorites reads through it; the font fields in the
     * companion stay null until initFonts runs at the end.
     */
    private fun init(){
        pref = PrefManager.init(this)
        adMob()
        loadFavorites()
        initPagerAdapter()
        initFonts()
    }

    /**
     * The start interstitial is requested only while shouldShowAd is true; the banner is requested
     * either way.
     */
    private fun adMob() {
        mLoadingScreen = LoadingScreen()
        if (shouldShowAd) {
            mLoadingScreen.initStartInterstitial(this)
        }
        getBannerAd()
    }

    private fun initFonts(){
        // initialize application fonts
        mRobotoBold = Typeface.createFromAsset(assets, "Roboto-Bold.ttf")
        mRobotoMedium = Typeface.createFromAsset(assets, "Roboto-Medium.ttf")
        mRobotoRegular = Typeface.createFromAsset(assets, "Roboto-Regular.ttf")
    }

    private fun initPagerAdapter() {
        fragmentAdapter = PagerAdapter(supportFragmentManager)
        val viewPager = findViewById<CustomViewPager>(R.id.viewPager)
        viewPager.adapter = fragmentAdapter
        // With saving disabled, the pager does not restore its own state, such as the current
        // page, when the activity is recreated.
        viewPager.isSaveEnabled = false
        // A limit of five keeps every page's fragment alive once created, one per entry in
        // navIcon.
        viewPager.offscreenPageLimit = 5
        val tabsMain = findViewById<TabLayout>(R.id.tabs_main)
        tabsMain.setSelectedTabIndicatorHeight(0)
        // setupWithViewPager builds the tabs from the adapter, so setupTabIcon must run after this
        // line to find any tabs.
        tabsMain.setupWithViewPager(findViewById<CustomViewPager>(R.id.viewPager))
        setupTabIcon()
    }

    private fun setupTabIcon() {
        val tabsMain = findViewById<TabLayout>(R.id.tabs_main)
        val tabCount = tabsMain.tabCount
        var tabCurr : View
        var tabIcon: ImageView

        for (i in 0 until tabCount) {
            tabCurr = LayoutInflater.from(this).inflate(R.layout.view_nav_tab, null)

            tabIcon = tabCurr.findViewById(R.id.navIcon)
            tabIcon.setImageResource(navIcon[i])
            // The first tab starts highlighted because the pager opens on page 0; later changes
            // are handled by the listener below.
            if (i == 0) tabIcon.setColorFilter(resources.getColor(R.color.ringtones_page))
            else tabIcon.setColorFilter(resources.getColor(R.color.unselected_page))

            findViewById<TabLayout>(R.id.tabs_main).getTabAt(i)?.customView = tabCurr
        }

        findViewById<TabLayout>(R.id.tabs_main).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                val icon = p0?.customView?.findViewById<ImageView>(R.id.navIcon)
                icon?.setColorFilter(resources.getColor(R.color.unselected_page))
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                val icon = p0?.customView?.findViewById<ImageView>(R.id.navIcon)

                // Positions 0 to 3 get their own colors; position 4, any higher position or a null
                // tab falls to the more_apps color.
                when (p0?.position) {
                    0 -> icon?.setColorFilter(resources.getColor(R.color.ringtones_page))
                    1 -> icon?.setColorFilter(resources.getColor(R.color.record_page))
                    2 -> icon?.setColorFilter(resources.getColor(R.color.favorites_page))
                    3 -> icon?.setColorFilter(resources.getColor(R.color.share_page))
                    else -> icon?.setColorFilter(resources.getColor(R.color.more_apps_page))
                }
            }
        })

    }

    private fun loadFavorites() {
        // setFavorites writes TAG as true, so its presence means favorites have been saved at
        // least once.
        if (PrefManager.isContain(TAG)) {
            // The list is cleared before the size check, so mismatched lists leave it empty: 3
            // names with 2 flags loads nothing.
            favor.clear()
            val names = PrefManager.getStringList(getString(R.string.names_pref_int))
            val fav = PrefManager.getBooleanList(getString(R.string.favorites_pref_int))

            // if numbers of items in lists match
            if (names.size == fav.size) {
                for (i in names.indices) {
                    addFavorite(RingtonePref(names[i], fav[i]))
                }
            }
        }
    }

    /**
     * Each call rebuilds both lists from favor and overwrites the stored ones; an empty favor
     * stores two empty lists.
     */
    private fun setFavorites() {
        PrefManager.setBooleanValue(TAG, true)
        val names = ArrayList<String>()
        val fav = ArrayList<Boolean>()

        for (i in favor.indices) {
            names.add(favor[i].name)
            fav.add(favor[i].favorites)
        }

        // Index i of the names list pairs with index i of the booleans list, matching how
        // loadFavorites reads them back.
        PrefManager.setStringList(getString(R.string.names_pref_int), names)
        PrefManager.setBooleanList(getString(R.string.favorites_pref_int), fav)
    }

    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle(R.string.notice)
        alertDialog.setMessage(R.string.exit_app)

        // Favorites are saved before finish; onStop and onDestroy then save the same data again.
        alertDialog.setPositiveButton(R.string.yes) { _, _ ->
            setFavorites()
            finish()
        }

        alertDialog.setNegativeButton(R.string.no) { _, _ -> }
        alertDialog.show()
    }

    /**
     * Saving here covers the app going to the background or being killed without reaching
     * onDestroy.
     */
    override fun onStop() {
        setFavorites()
        super.onStop()
    }

    override fun onDestroy() {
        // Temporary files are removed before the final save of favorites.
        FileManager.deleteTmp(this)
        setFavorites()
        super.onDestroy()
    }

    private fun getBannerAd() {
        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = this.getString(R.string.bannerID)
        mAdView = findViewById(R.id.mainActivityBanner)
        mAdView.addView(adView)
        mAdView.gravity = Gravity.CENTER_HORIZONTAL
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // The listener acts only on failure; a successful AdMob load leaves adView as the
        // container's only child.
        adView.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // fall back to a Facebook banner when AdMob fails
                mAdView.removeAllViews()
                val fbView = com.facebook.ads.AdView(
                    applicationContext,
                    this@MainActivity.getString(R.string.facebook_banner_cards_activity),
                    com.facebook.ads.AdSize.BANNER_HEIGHT_50
                )
                fbView.setAdListener(object : com.facebook.ads.AdListener {
                    override fun onAdClicked(ad: Ad?) {
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                    }

                    override fun onAdLoaded(p0: Ad?) {
                    }

                    override fun onError(p0: Ad?, p1: AdError?) {
                    }

                })
                fbView.loadAd()
                mAdView.addView(fbView)
            }

        }
    }


    companion object {
        /**
         * Living in the companion, this list is shared by the whole process and outlives one
         * activity instance, which is why loadFavorites clears it before refilling.
         */
        val favor = ArrayList<RingtonePref>()
        const val TAG = "exceptionnew"
        var mLastClick: Long = 0
        var deleted: Boolean = false
        var rename: Boolean = false
        var deletedName = ""
        var renameName = ""
        var first = false

        var mSampleRate: Int = 0
        var mRobotoBold: Typeface? = null
        var mRobotoMedium: Typeface? = null
        var mRobotoRegular: Typeface? = null

        var loadingScreen = true

        var pref : PrefManager? = null

        /**
         * Add to favorites
         */
        fun addFavorite(i: RingtonePref) {
            // No duplicate check is made, so adding an equal entry twice stores it twice.
            favor.add(i)
        }

        /**
         * Remove from favorites
         */
        fun removeFavorite(i: RingtonePref) {
            // Only the first element equal to i, as RingtonePref defines equality, is removed;
            // nothing happens if none matches.
            favor.remove(i)
        }
    }

}
