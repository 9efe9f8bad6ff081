/*
 * Lets an admin browse users and block, unblock, verify or unverify them, with all state held in
 * ManageUsersViewModel. The activity forwards user actions to the view model and reacts to its
 * LiveData streams. Those streams cover the item list, list clearing, hiding the footer spinner,
 * showing and hiding errors, and opening a profile. Tapping a row opens a bottom context menu
 * built from the row's blocked and verified flags. Reaching the end of the list asks for the next
 * page, and every resume reloads the list.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment

import kotlinx.android.synthetic.main.activity_manage_items.*

class ManageUsersActivity : ToolbarActivity() {

    @SuppressLint("RestrictedApi")
    override fun onPreCreate() {
        // ViewModelProviders.of(this) scopes the view model to this activity, so the same instance
        // and its LiveData survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(ManageUsersViewModel::class.java)
        viewModel.init(false)
    }

    private lateinit var viewModel: ManageUsersViewModel

    private lateinit var adapter: ManageUsersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.settings_admin_users_manage_users)
        // Row taps go to the context menu, and nearing the end of the list asks the view model for
        // more.
        adapter = ManageUsersAdapter(object : ManageUsersAdapter.Listener {
            override fun onItemClick(userItem: ManageUsersModule.UserItem) {
                val actions = getMenuActions(userItem)
                showContextMenu(userItem, actions)
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        // The progress bar stays visible until the first list or error arrives, and both of those
        // observers hide it.
        progress_bar.visibility = View.VISIBLE
        // The progress bar is hidden even when the emitted list is null, but the recycler is shown
        // only for a non-null list. toMutableList gives the adapter its own copy.
        viewModel.itemsLiveData.observe(this, Observer {
            progress_bar.visibility = View.GONE
            it?.let {
                recycler_view.visibility = View.VISIBLE
                adapter.items = it.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })
        viewModel.openProfileLiveEvent.observe(this, Observer {
            ProfileActivity.start(this@ManageUsersActivity, userId = it)
        })
        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })
        // Clearing empties the rows and turns the footer back on, so the adapter shows a single
        // spinner row until new items arrive.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = ArrayList()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })
        // A null message id hides only the progress bar and leaves the list and info text as they
        // are.
        viewModel.showErrorLiveEvent.observe(this, Observer {
            progress_bar.visibility = View.GONE
            it?.let {
                recycler_view.visibility = View.GONE
                info_text.text = getString(it)
                info_text.visibility = View.VISIBLE
            }
        })
        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.text = ""
            info_text.visibility = View.GONE
        })
    }

    // Runs on the first start too, so the list is also reloaded after returning from a profile or
    // from the search screen.
    override fun onResume() {
        super.onResume()
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_app_admins, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // The search button opens another instance of this module, passing true where onPreCreate
    // passed false to init.
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.search_button -> {
            ManageUsersModule.start(this, true)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // The action keys must match the ones created in getMenuActions. Each block/unblock and
    // verify/unverify pair calls the same toggle method with the whole userItem.
    private fun showContextMenu(userItem: ManageUsersModule.UserItem, actions: MutableList<DynamicAction>) {
        BottomDynamicContextMenuFragment.show(actions, this, object : BottomDynamicContextMenuFragment.ActionChosenListener {

            override fun onActionChosen(action: DynamicAction) {
                when (action.key) {
                    "view" -> viewModel.openProfile(userItem.id)
                    "block", "unblock" -> viewModel.toggleBlock(userItem)
                    "verify", "unverify" -> viewModel.toggleVerify(userItem)
                }
            }
        })
    }

    // Always returns three actions: view first, then unblock or block chosen by blocked, then
    // unverify or verify chosen by verified. For example, blocked=true and verified=false give
    // view, unblock, verify.
    fun getMenuActions(userItem: ManageUsersModule.UserItem): MutableList<DynamicAction> {
        val actions = mutableListOf<DynamicAction>()

        actions.add(
                DynamicAction(
                        "view",
                        null,
                        App.s(R.string.settings_admin_users_manage_users_bottom_sheet_view)
                )
        )

        if (userItem.blocked) {
            actions.add(
                    DynamicAction(
                            "unblock",
                            null,
                            App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unblock)
                    )
            )
        } else {
            actions.add(
                    DynamicAction(
                            "block",
                            null,
                            App.s(R.string.settings_admin_users_manage_users_bottom_sheet_block)
                    )
            )
        }

        if (userItem.verified) {
            actions.add(
                    DynamicAction(
                            "unverify",
                            null,
                            App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unverify)
                    )
            )
        } else {
            actions.add(
                    DynamicAction(
                            "verify",
                            null,
                            App.s(R.string.settings_admin_users_manage_users_bottom_sheet_verify)
                    )
            )
        }

        return actions
    }
}
