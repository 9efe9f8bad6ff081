/*
 * Shows a user search screen and runs the shared ManageUsersViewModel in search mode. Query text,
 * paging and context-menu choices go to the ViewModel, and its LiveData drives the RecyclerView,
 * the loading spinner and the info text. The viewModel field is lateinit, so onPreCreate must run
 * before onCreate registers its observers. Row taps open a bottom sheet whose actions depend on
 * the user's current blocked and verified flags.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment
import kotlinx.android.synthetic.main.activity_search_items.*

class SearchUsersActivity: ToolbarActivity() {

    private lateinit var viewModel: ManageUsersViewModel
    private lateinit var adapter: ManageUsersAdapter

    override fun onPreCreate() {
        // ViewModelProviders returns the same instance after a rotation, and init's guard makes
        // later init(true) calls do nothing.
        viewModel = ViewModelProviders.of(this).get(ManageUsersViewModel::class.java)
        viewModel.init(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_items)

        // A tap builds menu actions from the tapped item's flags, and reaching the bottom asks the
        // presenter for the next page.
        adapter = ManageUsersAdapter(object : ManageUsersAdapter.Listener {
            override fun onItemClick(userItem: ManageUsersModule.UserItem) {
                val menuActions = getMenuActions(userItem)
                showContextMenu(userItem, menuActions)
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })
        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        // region Setup

        // Viewmodel LiveData observing
        viewModel.itemsLiveData.observe(this, Observer {
            // Null values are ignored. The list is replaced with a mutable copy and fully redrawn,
            // and the recycler is shown again in case an earlier error hid it.
            it?.let {
                recycler_view.visibility = View.VISIBLE
                adapter.items = it.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer {
            // The emitted value is the user id, and the second argument is passed as null.
            ProfileActivity.start(this, null, it)
        })

        // The Boolean value is never read, so any emission turns the spinner off.
        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        // Empties the list and turns the spinner back on, so the old rows go away until new items
        // arrive.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = ArrayList()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        // The value is a string resource id. The list is hidden while the error text is shown.
        viewModel.showErrorLiveEvent.observe(this, Observer {
            it?.let {
                recycler_view.visibility = View.GONE
                info_text.text = getString(it)
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.visibility = View.GONE
            recycler_view.visibility = View.VISIBLE
        })

        // endregion
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen comes back to the foreground, for example after a
        // ProfileActivity opened from this screen closes.
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        configureSearchMenu(menu, R.string.settings_admin_add_user_search_placeholder)

        return true
    }

    private fun configureSearchMenu(menu: Menu, hint: Int) {
        val item = menu.findItem(R.id.search_button)
        val searchView = item.actionView as SearchView
        // Without this the SearchView keeps its default maximum width and does not fill the
        // toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint = App.s(hint)
        // The flag is ORed in so existing IME options are kept, and it stops the keyboard from
        // opening a fullscreen editor in landscape.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The search field is expanded at once, so the screen opens ready for typing.
        item.expandActionView()
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to the default handling, because every keystroke
                // already reaches the presenter through onQueryTextChange.
                return false
            }

            override fun onQueryTextChange(newQuery: String): Boolean {
                // Padding is trimmed, so "  ann " is sent as "ann". An empty string is forwarded
                // as well.
                val query = newQuery.trim()
                viewModel.setQuery(query)
                return true
            }

        })

        // Collapsing the search closes the screen.
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                // Returning false stops the collapse, and the activity closes instead.
                onBackPressed()
                return false
            }
        })
    }

    private fun showContextMenu(userItem: ManageUsersModule.UserItem, actions: List<DynamicAction>) {
        BottomDynamicContextMenuFragment.show(actions, this,
                object : BottomDynamicContextMenuFragment.ActionChosenListener {
                    override fun onActionChosen(action: DynamicAction) {
                        // These keys must match the ones built in getMenuActions, and any other
                        // key is ignored. Both keys in each pair go to the same toggle, so the
                        // item's flag decides which way it switches.
                        when (action.key) {
                            "view" -> viewModel.openProfile(userItem.id)
                            "block", "unblock" -> viewModel.toggleBlock(userItem)
                            "verify", "unverify" -> viewModel.toggleVerify(userItem)
                        }
                    }
                })
    }

    // Always returns three actions in this order: view, then block or unblock, then verify or
    // unverify. For example, blocked=true and verified=false gives view, unblock, verify.
    fun getMenuActions(userItem: ManageUsersModule.UserItem): List<DynamicAction> {
        val actions = ArrayList<DynamicAction>()

        actions.add(DynamicAction("view", null, App.s(R.string.settings_admin_users_manage_users_bottom_sheet_view)))

        if (userItem.blocked) {
            actions.add(DynamicAction("unblock", null, App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unblock)))
        } else {
            actions.add(DynamicAction("block", null, App.s(R.string.settings_admin_users_manage_users_bottom_sheet_block)))
        }

        if (userItem.verified) {
            actions.add(DynamicAction("unverify", null, App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unverify)))
        } else {
            actions.add(DynamicAction("verify", null, App.s(R.string.settings_admin_users_manage_users_bottom_sheet_verify)))
        }

        return actions
    }

}
