/*
 * Runs the app admins screen in search mode. Every change to the search text is trimmed and
 * reloads the user list for that query. Closing the search field leaves the screen.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo

import im.grouvi.app.R

/** The app admins screen in search mode: the toolbar's search field filters the users by name. */
class SearchAppAdminsActivity : ManageAppAdminsActivity() {

    override val searchModeEnabled = true

    override val layoutResourceId get() = R.layout.activity_search_items

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        val item = menu.findItem(R.id.search_button)
        val searchView = item.actionView as SearchView
        // This lets the search field take the full width of the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint = getString(R.string.settings_admin_app_admins_search_placeholder)
        // This keeps the field inside the toolbar in landscape instead of opening a full-screen
        // editor.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The search field opens at once; collapsing it leaves the screen.
        item.expandActionView()
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default, since the list already
            // follows each keystroke.
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newQuery: String): Boolean {
                // Each keystroke restarts paging, so typing three letters reloads three times.
                presenter.queryEntered(newQuery.trim())
                return true
            }
        })
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem) = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                onBackPressed()
                // Returning false keeps the field expanded while the screen goes away.
                return false
            }
        })
        return true
    }
}
