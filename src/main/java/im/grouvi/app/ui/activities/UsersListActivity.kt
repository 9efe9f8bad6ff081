/*
 * Lists users in one of two modes chosen by the recommended extra, which also picks the title. The
 * view model is fetched and, on first use, told which list to load. The adapter reads from it and
 * is redrawn on dataChangedLiveEvent, and a profile opens on openUserProfileLiveEvent.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import im.grouvi.app.R
import im.grouvi.app.adapters.UsersListAdapter
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.UsersListViewModel

/** The recommended users, or the new users page by page; a tap opens the profile. */
class UsersListActivity : ToolbarActivity() {
    private lateinit var viewModel: UsersListViewModel
    /**
     * Read from the intent on each access. A missing extra means false, which gives the new-users
     * list.
     */
    private val recommended get() = intent.getBooleanExtra(keyRecommended, false)

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(UsersListViewModel::class.java)
        // The view model outlives recreation, so the inited check keeps the list from being loaded
        // again after rotation.
        if (!viewModel.inited) {
            viewModel.init()
            viewModel.loadUsers(recommended)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_items)
        setToolbarTitle(if (recommended) R.string.main_groups_search_recommended else R.string.main_groups_search_new)
        val adapter = UsersListAdapter(viewModel)
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        viewModel.dataChangedLiveEvent.observe(this, Observer { adapter.notifyDataSetChanged() })
        viewModel.openUserProfileLiveEvent.observe(this, Observer { user -> user?.let { ProfileActivity.start(this, it) } })
    }

    companion object {
        private const val keyRecommended = "recommended"

        /**
         * The flag travels as an intent extra and is read back by recommended.
         */
        fun start(context: Context, recommended: Boolean) =
                context.startActivity(Intent(context, UsersListActivity::class.java).putExtra(keyRecommended, recommended))
    }
}
