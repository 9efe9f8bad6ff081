/*
 * Lets the user pick phone contacts and invite them by SMS. SelectContactsViewModel holds the
 * contacts, the checked set and the mode. The activity asks for READ_CONTACTS, loads contacts
 * whenever access is granted, and redraws when the view model reports new data. In multi-select,
 * SelectContactsAdapter reports checked contacts through onSelectedContactsChange, which shows or
 * hides the Invite button. The invite event then builds one SMS intent to every chosen number. A
 * denied request posts a dialog whose buttons open the app's settings or close the screen.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.SelectContactsAdapter
import im.grouvi.app.adapters.SelectContactsAdapterNew
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.SelectContactsViewModel

/** A phone contact whose number belongs to a user of the app. */
class ExistingContact(val user: User, val contact: Contact)

/**
 * Invite friends from the phone's contacts, once contacts access is granted. Single-select: a tap
 * invites that contact. Multi-select: those already on the app are listed apart, the others are
 * checked and invited together. The invite goes by SMS with a link to the inviting user.
 */
class SelectContactsActivity : ToolbarActivity(), SelectContactsAdapter.Listener {
    private lateinit var viewModel: SelectContactsViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var contactsAdapter: SelectContactsAdapterNew

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(SelectContactsViewModel::class.java)
        // A missing extra means single-select.
        viewModel.init(intent.getBooleanExtra(keyMultiSelect, false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_items)
        setToolbarTitle(R.string.settings_cell_invite_friends)
        contactsAdapter = SelectContactsAdapterNew(viewModel)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = contactsAdapter
        setRightButton(R.string.select_contacts_invite) { viewModel.onInviteClick() }
        // The Invite button is set up from the start but stays hidden until some contact is
        // checked.
        hideRightButton()

        viewModel.dataChangedLiveEvent.observe(this, Observer { showContacts() })
        viewModel.checkedChangedLiveEvent.observe(this, Observer {
            if (viewModel.checkedContacts.isEmpty()) hideRightButton() else showRightButton()
        })
        viewModel.inviteLiveEvent.observe(this, Observer { contacts -> contacts?.let { sendInvite(it) } })

        if (!contactsAccessGranted()) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), requestContacts)
        // Runs once even before access is granted, so the list shows whatever the view model
        // already holds.
        showContacts()
    }

    override fun onResume() {
        super.onResume()
        // Loading again on every resume also picks up access granted in the system settings while
        // the screen was away.
        if (contactsAccessGranted()) viewModel.loadContacts()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != requestContacts) return
        // An empty result, as when the request is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) viewModel.loadContacts()
        else {
            viewModel.onContactsAccessDenied()
            // The dialog is posted to the list rather than shown inside this callback.
            recyclerView.post(AccessContactsDialogRunnable(this))
        }
    }

    private fun contactsAccessGranted() =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun showContacts() {
        // Only multi-select with something to show uses SelectContactsAdapter, building a new one
        // on each call. Single-select, or an empty list, keeps contactsAdapter and redraws it.
        if (!viewModel.singleSelectMode && (viewModel.contacts.isNotEmpty() || viewModel.existingContacts.isNotEmpty())) {
            recyclerView.adapter = SelectContactsAdapter(viewModel.contacts, viewModel.existingContacts, true, this)
        } else {
            contactsAdapter.contacts = viewModel.contacts
            contactsAdapter.notifyDataSetChanged()
        }
    }

    override fun onSelectedContactsChange(contacts: Set<Contact>) = viewModel.onSelectedContactsChange(contacts)

    override fun onGrouviUserClick(user: User) = ProfileActivity.start(this, user)

    private fun sendInvite(contacts: List<Contact>) {
        // The inviting user's deeplink, or the API base URL when there is none.
        val link = AppSession.getUser()?.getDeeplinkUrl() ?: ApiClient.baseUrl
        // All numbers go into one smsto URI, separated by semicolons, so two contacts give "a;b".
        // The body carries the app's name and the link.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", contacts.joinToString(";") { it.originalNumber }, null))
                .putExtra("sms_body", getString(R.string.select_contacts_invite_text, getString(R.string.app_name), link)))
    }

    companion object {
        private const val keyMultiSelect = "multi_select"
        /**
         * Matched in onRequestPermissionsResult to pick out the contacts request.
         */
        private const val requestContacts = 1

        fun start(context: Context, multiSelect: Boolean) {
            context.startActivity(Intent(context, SelectContactsActivity::class.java).putExtra(keyMultiSelect, multiSelect))
        }
    }
}

/** Opens this app's page in the system settings, where contacts access is turned on. */
internal class AccessSettingsClickListener(private val runnable: AccessContactsDialogRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Opens this package's details page. On return, onResume loads contacts if access was
        // turned on.
        runnable.activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", runnable.activity.packageName, null)))
    }
}

/** Without contacts access there is nothing to invite from: the screen closes. */
internal class CancelClickListener(private val runnable: AccessContactsDialogRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = runnable.activity.finish()
}
