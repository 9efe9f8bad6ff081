/*
 * Lists the app's users so they can be added to or removed from the app's contacts, with a search
 * box to filter them. The adapter reads from ManageAppContactsViewModel directly. Scrolling near
 * the end asks the view model for more, and any change to the users redraws the list. Tapping a
 * user opens their profile. The search box sets the query while it is expanded and clears it when
 * it collapses.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem

import im.grouvi.app.R
import im.grouvi.app.adapters.ManageAppContactsAdapter
import im.grouvi.app.viewmodels.ManageAppContactsViewModel

/** The app's users, each with a button that puts them in or out of the app's contacts. */
class ManageAppContactsActivity : ToolbarActivity() {

    lateinit var viewModel: ManageAppContactsViewModel

    override val layoutResourceId get() = R.layout.activity_manage_items

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManageAppContactsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_app_contacts)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ManageAppContactsAdapter(viewModel)
        // The adapter does not page, so the list asks for more when its end comes near.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs on every scroll step. With 40 users loaded, a last visible position of 35
                // or more (40 - 5) calls loadMore.
                if (layoutManager.findLastVisibleItemPosition() >= viewModel.users.size - 5) viewModel.loadMore()
            }
        })
        // Any change redraws every row, not just the ones that changed.
        viewModel.usersLiveEvent.observe(this, Observer { recyclerView.adapter!!.notifyDataSetChanged() })
        viewModel.openUserLiveEvent.observe(this, Observer { ProfileActivity.start(this, user = it) })
        viewModel.init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        val item = menu.findItem(R.id.search_button)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem) = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing the search drops the filter by setting the query to null.
                viewModel.query = null
                return true
            }
        })
        (item.actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Ignores text typed while the search is collapsed, and text that matches the
                // current query after trimming, with null read as empty. So with a null query the
                // text "  " sets nothing, while " bob" sets "bob".
                if (item.isActionViewExpanded && newText.trim() != viewModel.query.orEmpty()) viewModel.query = newText.trim()
                return true
            }
        })
        return true
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ManageAppContactsActivity::class.java))
        }
    }
}
