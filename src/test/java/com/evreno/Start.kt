/*
 * Builds MainActivity through its lifecycle after Device.setUp, then selects each tab in turn and
 * prints the fragment that matches it. show walks that fragment's view tree, printing each visible
 * leaf on its own line. It prints each RecyclerView as a row count followed by one line per
 * attached row, which words builds.
 */
package com.evreno

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evreno.activities.MainActivity
import com.evreno.fragments.FavouritesFragment
import com.evreno.fragments.RecordFragment
import com.evreno.fragments.RingtonesFragment
import com.evreno.fragments.SettingsFragment
import com.evreno.fragments.ShareFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as a device and its user would and prints what each of the five tabs shows: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        Device.setUp(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the simulated clock four seconds, so tasks posted to or delayed on the main
        // looper at startup have run before the tabs are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val tabs = main.findViewById<TabLayout>(R.id.tabs_main)
        val pages = listOf(RingtonesFragment::class.java, RecordFragment::class.java, FavouritesFragment::class.java,
            ShareFragment::class.java, SettingsFragment::class.java)
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            // Tab i is matched to pages[i], so the tab order must follow this list. first throws
            // if no attached fragment has that class.
            val page = main.supportFragmentManager.fragments.first { pages[i].isInstance(it) }
            println("== Tab ${i + 1}: ${page.javaClass.simpleName}")
            show(page.requireView(), "  ")
        }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is RecyclerView) {
            // The row count comes from the adapter, but the lines come only from attached
            // children: 40 items with 8 on screen print "list of 40 rows:" and then 8 lines.
            println("${indent}list of ${view.adapter?.itemCount ?: 0} rows:")
            for (i in 0 until view.childCount) println("$indent  - " + words(view.getChildAt(i)).joinToString(" | "))
        } else if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        else words(view).forEach { println("$indent$it") }
    }

    private fun words(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Empty text is dropped, and an ImageView counts only if it has a content description,
        // shown in brackets, so a row can read as Title | [Play].
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ImageView && view.contentDescription != null -> listOf("[${view.contentDescription}]")
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
