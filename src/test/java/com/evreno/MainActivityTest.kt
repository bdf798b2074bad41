/*
 * Starts MainActivity under Robolectric and checks what shows once the loading screen has gone:
 * five tabs, five pages in the pager, and one row for each bundled raw audio resource.
 */
package com.evreno

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evreno.activities.MainActivity
import com.evreno.custom.CustomViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsFiveTabsAndTheBundledRingtonesOnceTheLoadingScreenLeaves() {
        Device.setUp(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.findViewById<TextView>(R.id.progress) != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(main.findViewById<TextView>(R.id.progress))
        assertFalse(MainActivity.loadingScreen)

        assertEquals(5, main.findViewById<TabLayout>(R.id.tabs_main).tabCount)
        assertEquals(5, main.findViewById<CustomViewPager>(R.id.viewPager).childCount)
        val list = main.findViewById<RecyclerView>(R.id.recRingtones)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.ringtoneName).text.toString() }
        // The expected names come from the fields of R.raw, with underscores turned into spaces
        // and the first letter upper-cased, so soft_bell is expected as Soft bell. Both sides are
        // sorted because only membership is checked.
        assertEquals(R.raw::class.java.fields.map { it.name.replace('_', ' ').replaceFirstChar { c -> c.uppercase() } }.sorted(), names.sorted())
    }
}
