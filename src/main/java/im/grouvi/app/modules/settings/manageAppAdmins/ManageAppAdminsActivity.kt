/*
 * Lists the app's users for role changes and serves as view and router of the app admins module;
 * SearchAppAdminsActivity reuses it with searchModeEnabled set to true. onCreate wires the
 * adapter, has the module set up in list or search mode and starts the presenter. The search menu
 * button opens the search screen on top, and onRestart reloads so that role changes made there
 * show here.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity

/** The app's users, each with a button that makes them an app admin or a member again. */
open class ManageAppAdminsActivity : ToolbarActivity(), ManageAppAdminsModule.ViewInterface, ManageAppAdminsModule.RouterInterface {

    override lateinit var presenter: ManageAppAdminsModule.PresenterInterface

    /**
     * The search screen overrides this to true; then no title is set and the module is set up for
     * search.
     */
    protected open val searchModeEnabled = false

    override val layoutResourceId get() = R.layout.activity_manage_items

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val infoText by lazy { findViewById<TextView>(R.id.info_text) }

    val adapter = ManageAppAdminsAdapter(object : ManageAppAdminsAdapter.Listener {
        override fun onBottomReached() = presenter.loadMore()
        override fun onItemClick(position: Int) = presenter.clickItem(position)
        override fun onToggleClick(position: Int) = presenter.toggleItem(position)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In search mode the toolbar holds the search field instead of a title.
        if (!searchModeEnabled) setToolbarTitle(R.string.settings_admin_app_admins)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        ManageAppAdminsModule.initModule(this, this, searchModeEnabled)
        presenter.start()
    }

    // Roles changed on the other screen (list or search) show up on return.
    override fun onRestart() {
        super.onRestart()
        // reloadItems empties the list and fetches again from page 1.
        presenter.reloadItems()
    }

    override fun onDestroy() {
        ManageAppAdminsModule.destroyModule(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_app_admins, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.search_button -> {
            // This opens search mode as a new screen; this one stays below it and reloads on
            // return.
            ManageAppAdminsModule.start(this, true)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun setUserItems(items: List<ManageAppAdminsModule.AppUserItem>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /**
     * This hides the list entirely, and only hideError, which runs at each reload, shows it again.
     */
    override fun displayError(error: Int) {
        recyclerView.visibility = View.GONE
        infoText.setText(error)
        infoText.visibility = View.VISIBLE
    }

    override fun hideError() {
        infoText.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    override fun hideListLoadingSpinner() {
        adapter.showLoadingSpinner = false
        adapter.notifyDataSetChanged()
    }

    /**
     * The list is emptied and the spinner shown again before a reload fetches page 1.
     */
    override fun clearList() {
        adapter.items = ArrayList()
        adapter.showLoadingSpinner = true
        adapter.notifyDataSetChanged()
    }

    override fun openProfile(userId: Long) = ProfileActivity.start(this, userId = userId)
}
