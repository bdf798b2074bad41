/*
 * Supplies the five pages of a ViewPager (ringtones, recording, favourites, sharing and settings),
 * with getItem creating a new fragment for each index it is asked for.
 */
package com.evreno.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evreno.fragments.FavouritesFragment
import com.evreno.fragments.RecordFragment
import com.evreno.fragments.RingtonesFragment
import com.evreno.fragments.SettingsFragment
import com.evreno.fragments.ShareFragment

/**
 * With this behaviour only the page on screen is moved to the resumed state, while the other pages
 * stay at started.
 */
class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return 5
    }

    /**
     * Index 4 and any index past it give SettingsFragment.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> RingtonesFragment()
            1 -> RecordFragment()
            2 -> FavouritesFragment()
            3 -> ShareFragment()
            else -> SettingsFragment()
        }
    }

}
