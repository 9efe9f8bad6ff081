/*
 * Opens MainActivity and checks its four bottom tabs by title. It then selects each tab and checks
 * that the pager and that tab's toolbar title follow.
 */
package im.grouvi.app

import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import im.grouvi.app.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithItsTabsAndSwitchesToEach() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = activity.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val titles = (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() }
        assertEquals(listOf("Posts", "Groups", "Directs", "Settings"), titles)

        // Going last to first means every switch, including the one to tab 0, moves the pager away
        // from some other tab.
        for (position in titles.indices.reversed()) {
            bar.selectedItemId = position
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(position, pager.currentItem)
            // Each tab fragment carries its pager position in its arguments.
            val tab = activity.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == position }
            assertEquals(titles[position], tab.view!!.findViewById<TextView>(R.id.toolbar_title).text.toString())
        }
    }
}
