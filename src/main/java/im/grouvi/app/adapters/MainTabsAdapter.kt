/*
 * Supplies the main screen's pager with three or four tab fragments, adding a posts tab in front
 * only when the view model reports posts as visible. The pager instantiates and destroys
 * fragments, and this adapter records them by position as it does so. Setting currentItem then
 * flips the active flag on each recorded tab fragment. Tabs the pager has not instantiated yet are
 * not notified.
 */
package im.grouvi.app.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import im.grouvi.app.ui.fragments.BaseTabFragment
import im.grouvi.app.ui.fragments.DirectsFragment
import im.grouvi.app.ui.fragments.GroupsFragment
import im.grouvi.app.ui.fragments.PostsFragment
import im.grouvi.app.ui.fragments.SettingsFragment
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.MainViewModel

import java.util.ConcurrentModificationException

class MainTabsAdapter(val viewModel: MainViewModel, fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {

    /**
     * Fragments the pager currently holds, keyed by position; entries are added in instantiateItem
     * and removed in destroyItem.
     */
    private val registeredFragments = SparseArray<Fragment>()
    private val tabsCount = when (viewModel.postsVisible) {
        true -> 4
        else -> 3
    }
    /**
     * Offset that maps pager positions onto tab kinds: with posts visible, position 0 becomes -1
     * (posts) and position 1 becomes 0 (groups).
     */
    private val positionShift = when (viewModel.postsVisible) {
        true -> 1
        else -> 0
    }

    /**
     * Setting this marks the registered BaseTabFragment at that position as active and every other
     * registered one as inactive.
     */
    var currentItem: Int = 0
        set(value) {
            field = value
            val size = registeredFragments.size()
            for (index in 0 until size) {
                // the registered fragments must not change while they are being updated
                if (size != registeredFragments.size()) throw ConcurrentModificationException()
                val fragment = registeredFragments.valueAt(index)
                if (fragment is BaseTabFragment) fragment.setActive(registeredFragments.keyAt(index) == value)
            }
        }

    override fun getCount(): Int {
        return tabsCount
    }

    override fun getItem(position: Int): Fragment {
        // Example without posts: position 2 stays 2 and falls to settings; with posts, position 3
        // becomes 2, which is also settings.
        return when (position - positionShift) {
            -1 -> PostsFragment.newInstance(position)
            0 -> GroupsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Regular, position)
            1 -> DirectsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Regular, position)
            else -> SettingsFragment.newInstance(position)
        }
    }

    /**
     * The superclass may hand back a fragment the fragment manager already holds instead of
     * calling getItem, so registration happens here rather than in getItem.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val fragment = registeredFragments.get(position)
        // The tab is deactivated before it is unregistered, so a destroyed tab is not left marked
        // active.
        if (fragment is BaseTabFragment) fragment.setActive(false)
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}
