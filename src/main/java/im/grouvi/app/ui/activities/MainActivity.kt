/*
 * The bottom bar items and the pager's pages are matched by position, and two listeners keep them
 * in step: a page change checks the matching item, and an item selection moves the pager. The
 * posts tab is added only when the view model says posts are visible, which shifts every later
 * tab's position by one. setBadgeCounter lets tabs show a count on their bottom bar item, using
 * the same position.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.adapters.MainTabsAdapter
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.MainViewModel

/**
 * The main screen: the tabs in a pager under the bottom navigation bar. Each tab has its own
 * toolbar, so the activity's own app bar stays hidden.
 */
class MainActivity : ToolbarActivity() {
    private lateinit var viewModel: MainViewModel
    private lateinit var tabsAdapter: MainTabsAdapter
    private lateinit var viewPager: ViewPager

    override val layoutResourceId: Int = R.layout.activity_main

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    override fun onPreCreate() {
        setToolbarMode(ToolbarMode.BOTTOM_NAVIGATION)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appBarLayout.visibility = View.GONE

        setBottomNavigationView()
        // With posts, the order is posts 0, groups 1, directs 2 and settings 3; without posts,
        // groups is 0 and settings is 2.
        if (viewModel.postsVisible) addBottomMenuItem(R.string.tab_posts, R.drawable.ic_tab_posts)
        addBottomMenuItem(R.string.tab_groups, R.drawable.ic_tab_groups)
        addBottomMenuItem(R.string.tab_directs, R.drawable.ic_tab_directs)
        addBottomMenuItem(R.string.tab_settings, R.drawable.ic_tab_settings)

        tabsAdapter = MainTabsAdapter(viewModel, supportFragmentManager)
        viewPager = findViewById(R.id.view_pager)
        viewPager.adapter = tabsAdapter
        // Keeps every tab's page alive instead of rebuilding pages that are out of view.
        viewPager.offscreenPageLimit = tabsAdapter.count
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabsAdapter.currentItem = position
                // The matching bar item is checked as well, so swiping keeps the bar in step with
                // the pager.
                bottomNavigationView.menu.getItem(position).isChecked = true
            }
        })
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            viewPager.currentItem = item.itemId
            true
        }
        // The tabs register themselves while the pager lays out; then the first one is active.
        viewPager.post { tabsAdapter.currentItem = viewPager.currentItem }
    }

    /** Shows the count on the bottom bar item of the tab at the position; zero hides it. */
    fun setBadgeCounter(position: Int, count: Int) {
        // The bar's first child holds the item views in order. If the view at this position is not
        // a FrameLayout, the badge is left alone.
        val itemView = (bottomNavigationView.getChildAt(0) as ViewGroup).getChildAt(position) as? FrameLayout ?: return
        // The badge is created once per item and found again by its id on later calls.
        val badge = itemView.findViewById<TextView>(R.id.tab_badge) ?: TextView(this).apply {
            id = R.id.tab_badge
            setBackgroundResource(R.drawable.counter_red_background)
            setTextColor(resources.getColor(R.color.white))
            textSize = 10f
            gravity = Gravity.CENTER
            minWidth = LayoutHelper.dp(16f)
            itemView.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutHelper.dp(16f),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { leftMargin = LayoutHelper.dp(12f); topMargin = LayoutHelper.dp(4f) })
        }
        badge.text = count.toString()
        // Zero or a negative count hides the badge, while 3 shows "3".
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    companion object {
        fun start(context: Context, extras: Bundle?) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                extras?.let { putExtras(it) }
                // CLEAR_TOP with SINGLE_TOP brings a running MainActivity to the front, closes the
                // screens above it and hands it the new intent instead of creating a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
        }
    }
}
