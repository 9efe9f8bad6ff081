/*
 * Wires SettingsAddUserViewModel's live events to the screen. The view model holds the user list,
 * the info text and the search query, and the activity only redraws, shows toasts or opens other
 * screens when an event fires. Contacts are picked through the system picker. Its answer comes
 * back in onActivityResult, which passes the name and number on to UnregisteredUserActivity.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import im.grouvi.app.R
import im.grouvi.app.adapters.SettingsNewUserAdapter
import im.grouvi.app.viewmodels.SettingsAddUserViewModel

/** The unregistered users: search them, add one by hand or from the address book, open or edit one. */
class SettingsAddUserActivity : ToolbarActivity() {

    /**
     * Set in onPreCreate and returned by getBaseViewModel; as a lateinit it must be set before
     * either of them or onCreate reads it.
     */
    lateinit var viewModel: SettingsAddUserViewModel
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    override val layoutResourceId get() = R.layout.activity_manage_items

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(SettingsAddUserViewModel::class.java)
    }

    override fun getBaseViewModel() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_add_user_title)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = SettingsNewUserAdapter(viewModel)
        // The adapter was given the view model and reads its users from there, so the event's
        // value is ignored and every row is redrawn.
        viewModel.usersLiveEvent.observe(this, Observer { recyclerView.adapter!!.notifyDataSetChanged() })
        viewModel.infoTextLiveEvent.observe(this, Observer {
            findViewById<TextView>(R.id.info_text).apply {
                // The event only signals a change. The text is read from viewModel.infoText, and
                // null hides the view.
                visibility = if (viewModel.infoText == null) View.GONE else View.VISIBLE
                viewModel.infoText?.let { setText(it) }
            }
        })
        viewModel.openUserLiveEvent.observe(this, Observer { ProfileActivity.start(this, user = it) })
        viewModel.editUserLiveEvent.observe(this, Observer { UnregisteredUserActivity.start(this, it) })
        viewModel.addManuallyClickedLiveEvent.observe(this, Observer { UnregisteredUserActivity.start(this, null) })
        viewModel.addFromAddressBookClickedLiveEvent.observe(this, Observer {
            // The picker's answer returns to onActivityResult under the pickContact request code.
            startActivityForResult(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), pickContact)
        })
        viewModel.generalErrorLiveEvent.observe(this, Observer { Toast.makeText(this, it, Toast.LENGTH_LONG).show() })
        viewModel.init()
    }

    // The picked contact's name and number fill the new user's form.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Does nothing for another request code, a cancelled pick, or a result with no URI.
        if (requestCode != pickContact || resultCode != Activity.RESULT_OK || uri == null) return
        // query can return null, and use closes the cursor. Only the first row is read, and the
        // columns follow the projection: 0 is the display name, 1 the number.
        contentResolver.query(uri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
            if (it.moveToFirst()) UnregisteredUserActivity.start(this, null, it.getString(0), it.getString(1))
        }
    }

    // Searching shows the matches instead of the list; closing the search brings the list back.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        val item = menu.findItem(R.id.search_button)
        val searchView = item.actionView as SearchView
        searchView.queryHint = getString(R.string.settings_admin_add_user_search_placeholder)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // The query is "" while the search is open and null once it closes, so the two
                // states differ even before anything is typed.
                viewModel.query = ""
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                viewModel.query = null
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to the SearchView's default handling; results
            // already follow each change of text.
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Text changes are passed on only while the search is open, so ones that come
                // while it is closed cannot turn a null query back into "". Text equal to the
                // current query is not set again.
                if (item.isActionViewExpanded && newText != viewModel.query) viewModel.query = newText
                return true
            }
        })
        return true
    }

    companion object {
        /**
         * Request code that matches the contact picker's result in onActivityResult.
         */
        private const val pickContact = 1

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAddUserActivity::class.java))
        }
    }
}
