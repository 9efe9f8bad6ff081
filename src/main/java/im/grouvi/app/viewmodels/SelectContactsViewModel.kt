/*
 * Reads the phone's contacts, sends their numbers to the server's matchContacts, and splits the
 * result in two. Contacts whose digits match a returned user become existingContacts; the rest
 * stay in contacts for inviting. loadContacts runs once unless it fails, and footerText tells the
 * screen why the list is empty. Invites go out through inviteLiveEvent, either at once on a tap in
 * single-select mode or from checkedContacts on onInviteClick.
 */
package im.grouvi.app.viewmodels

import android.provider.ContactsContract.CommonDataKinds.Phone

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.ui.activities.ExistingContact
import rx.Observable

/**
 * The phone's contacts split by the server into those already on the app and those to invite, and
 * the contacts chosen for an invite: one at a time, or several when multi-select.
 */
class SelectContactsViewModel : BaseViewModel() {
    var singleSelectMode = false
        private set
    var contacts: List<Contact> = emptyList()
        private set
    var existingContacts: List<ExistingContact> = emptyList()
        private set
    /**
     * Kept in insertion order, so an invite lists contacts in the order they were added.
     */
    val checkedContacts = LinkedHashSet<Contact>()
    private var footerText: Int? = null
    /**
     * Set when a load starts and cleared only on failure, so a later call retries after a failure
     * but never reloads after a success.
     */
    private var loadStarted = false

    val dataChangedLiveEvent = SingleLiveEvent<Unit>()
    val checkedChangedLiveEvent = SingleLiveEvent<Unit>()
    val inviteLiveEvent = SingleLiveEvent<List<Contact>>()

    fun init(multiSelect: Boolean) {
        if (inited) return
        inited = true
        singleSelectMode = !multiSelect
    }

    fun getFooterText() = footerText

    fun onContactsAccessDenied() {
        footerText = R.string.select_contacts_no_access
        dataChangedLiveEvent.call()
    }

    /** Reads the phone's contacts once, then asks the server which numbers belong to its users. */
    fun loadContacts() {
        if (loadStarted) return
        loadStarted = true
        footerText = null
        dataChangedLiveEvent.call()
        // With no phone contacts the server is not asked, and the pair carries an empty user list.
        Observable.fromCallable { readPhoneContacts() }
                .flatMap { phone ->
                    if (phone.isEmpty()) Observable.just(phone to emptyList())
                    else ApiClient.service.matchContacts(hashMapOf("phones" to phone.map { it.originalNumber })).map { phone to it }
                }
                .subscribeAsync(object : ApiSubscriberNew<Pair<List<Contact>, List<User>>>() {
                    override fun onSuccess(result: Pair<List<Contact>, List<User>>) {
                        // Numbers are compared by digits only: "+1 (202) 555-0100" and "1 202 555
                        // 0100" both become the key "12025550100".
                        val usersByNumber = result.second.associateBy { digits(it.contactPhone) }
                        existingContacts = result.first.mapNotNull { contact -> usersByNumber[digits(contact.originalNumber)]?.let { ExistingContact(it, contact) } }
                        // Contacts that matched a user are removed, so contacts holds only people
                        // to invite.
                        contacts = result.first - existingContacts.map { it.contact }
                        if (contacts.isEmpty()) footerText = R.string.select_contacts_no_contacts
                        dataChangedLiveEvent.call()
                    }

                    override fun onFailure() {
                        // Clearing loadStarted lets the next loadContacts call try again.
                        loadStarted = false
                        footerText = R.string.select_contacts_failed
                        dataChangedLiveEvent.call()
                    }
                }).also { subscriptions.add(it) }
    }

    /** A tap invites the contact at once in single-select mode, else toggles it. */
    fun onContactClicked(position: Int) {
        val contact = contacts[position]
        if (singleSelectMode) {
            inviteLiveEvent.value = listOf(contact)
            return
        }
        // remove returns false for an unchecked contact, which is then added: one tap checks a
        // contact and the next unchecks it.
        if (!checkedContacts.remove(contact)) checkedContacts.add(contact)
        checkedChangedLiveEvent.call()
    }

    fun onSelectedContactsChange(selected: Set<Contact>) {
        checkedContacts.clear()
        checkedContacts.addAll(selected)
        checkedChangedLiveEvent.call()
    }

    fun onInviteClick() {
        // With nothing checked, the click sends no invite.
        if (checkedContacts.isNotEmpty()) inviteLiveEvent.value = checkedContacts.toList()
    }

    private fun digits(number: String?) = number.orEmpty().filter { it.isDigit() }

    /** Each name and number pair once, by name. */
    private fun readPhoneContacts(): List<Contact> {
        val result = LinkedHashSet<Contact>()
        App.context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME + " ASC")?.use {
            while (it.moveToNext()) {
                // Rows without a number are skipped, and a missing name falls back to the number.
                val number = it.getString(1) ?: continue
                result += Contact(it.getString(0) ?: number, number)
            }
        }
        return result.toList()
    }
}
