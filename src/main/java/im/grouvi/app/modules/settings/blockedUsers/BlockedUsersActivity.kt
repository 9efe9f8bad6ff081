/*
 * Shows the list of blocked users and acts as both view and router of the blocked users module.
 * onCreate sets up the adapter, has BlockedUsersModule initialised with this activity and then
 * starts the presenter. The adapter's callbacks forward row taps, reaching the bottom and the
 * unblock choice to the presenter, which answers through this activity's view methods.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment

/** The users blocked by the app's admins; a row's menu unblocks the user, a tap opens the profile. */
class BlockedUsersActivity : ToolbarActivity(), BlockedUsersModule.ViewInterface, BlockedUsersModule.RouterInterface {

    /**
     * This must be assigned before onCreate calls presenter.start(); reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var presenter: BlockedUsersModule.PresenterInterface

    override val layoutResourceId get() = R.layout.activity_manage_items

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val infoText by lazy { findViewById<TextView>(R.id.info_text) }

    /**
     * The callbacks read presenter only when they fire, so the adapter can be built before the
     * presenter exists.
     */
    val adapter = BlockedUsersAdapter(object : BlockedUsersAdapter.Listener {
        override fun onItemClick(position: Int) = presenter.onBlockedUserItemClick(position)
        override fun onBottomReached() = presenter.loadMore()
        override fun onMenuClick(position: Int) {
            // The menu offers only the unblock action, so the chosen action is not checked, and
            // the position captured here is what goes to the presenter.
            val unblock = DynamicAction("unblock", null, getString(R.string.settings_admin_users_manage_users_bottom_sheet_unblock))
            BottomDynamicContextMenuFragment.show(listOf(unblock), this@BlockedUsersActivity, object : BottomDynamicContextMenuFragment.ActionChosenListener {
                override fun onActionChosen(action: DynamicAction) = presenter.onUnblockUserClick(position)
            })
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_blocked_users)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // initModule runs before presenter.start(), which is the order the lateinit presenter
        // needs.
        BlockedUsersModule.initModule(this, this)
        presenter.start()
    }

    override fun onDestroy() {
        // The module is torn down before the activity's own teardown runs.
        BlockedUsersModule.destroyModule(this)
        super.onDestroy()
    }

    /**
     * Once shown, the warning stays visible, because nothing in this class hides it again.
     */
    override fun displayWarning(warning: Int) {
        infoText.setText(warning)
        infoText.visibility = View.VISIBLE
    }

    override fun displayError(error: Int) = Toast.makeText(this, error, Toast.LENGTH_LONG).show()

    override fun setBlockedUserItems(items: List<BlockedUsersModule.BlockedUserItem>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    override fun showCheckMark() = Toast.makeText(this, R.string.settings_admin_blocked_users_unblocked, Toast.LENGTH_SHORT).show()

    /**
     * The whole list is redrawn so that the spinner row goes away.
     */
    override fun hideListLoadingSpinner() {
        adapter.showLoadingSpinner = false
        adapter.notifyDataSetChanged()
    }

    override fun openProfile(userId: Long) = ProfileActivity.start(this, userId = userId)
}
