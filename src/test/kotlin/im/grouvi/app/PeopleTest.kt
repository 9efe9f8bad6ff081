/*
 * Tests the people features: searching and exploring users in UserExploreActivity, paging through
 * new users in UsersListActivity, and inviting phone contacts by SMS from SelectContactsActivity.
 * Users are put straight into TestApp.server's users map, and each id this class adds is recorded
 * so an @After step can remove it again. Contacts come from PhoneContacts, a ContentProvider
 * registered at the contacts authority, whose rows are set in its companion before it is queried.
 * Each next screen is built from the intent the previous activity started, through started.
 */
package im.grouvi.app

import im.grouvi.app.backend.ApiClient
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import im.grouvi.app.adapters.SelectContactsAdapter
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.User
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.SelectContactsActivity
import im.grouvi.app.ui.activities.UserExploreActivity
import im.grouvi.app.ui.activities.UsersListActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's address book as the host holds it: name and number rows. */
class PhoneContacts : ContentProvider() {
    /**
     * Returning true marks the provider as loaded.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Held in the companion so a test can set the rows before Robolectric creates the provider.
     */
    companion object { var rows = listOf<Pair<String, String>>() }
}

/** Explore and find people, invite friends from the phone's contacts. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val server get() = TestApp.server


    /**
     * Ids of every user this test put on the server, the logged-in one included.
     */
    private val added = ArrayList<Long>()

    /** The users this test logged in and added leave the shared server again, so other tests see what they expect. */
    @After
    fun removeAddedUsers() {
        // Runs after each test, even a failed one, and takes each recorded id out of both users
        // and recommended.
        added.forEach { server.users -= it; server.recommended -= it }
    }

    private fun logIn() {
        logInByPhone()
        // The session user comes from the phone login, and its id is recorded so it is removed
        // after the test.
        added += AppSession.getUser()!!.id
    }

    /** Another user of the app, as the server holds them (added after the test's login, so ids stay in order once removed). */
    private fun addUser(name: String, phone: String? = null): Long {
        // The id is one past the current user count; with 10 users, for example, the new one gets
        // 11.
        val id = server.users.size + 1L
        added += id
        // A missing phone is stored as a JSON null in contact_phone.
        server.users[id] = JsonObject().apply { addProperty("id", id); addProperty("full_name", name); addProperty("contact_phone", phone) }
        return id
    }

    /**
     * Builds and sets up the activity from the next intent the given activity started.
     */
    private inline fun <reified T : android.app.Activity> started(from: android.app.Activity): T =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /**
     * An id of 0 means the row's item view is itself the TextView, as in the message rows.
     */
    private fun RecyclerView.text(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.let { (if (id == 0) it else it.findViewById(id)) as TextView }.text.toString()

    @Test
    fun findsPeopleInDirectChatsAndOnTheServer() {
        logIn()
        val gamma = addUser("Bobzy Gamma")
        // One user only gets a direct chat and the other only goes into recommended, so each is
        // found through a different source.
        server.recommended += addUser("Bobzy Alpha")
        ApiClient.service.getDirectChannel(gamma).toBlocking().single() // a direct chat, which the main screen's sync brings
        val main = Robolectric.setupActivity(MainActivity::class.java)
        UserExploreActivity.start(main) // as the Directs tab's search button does
        val explore = started<UserExploreActivity>(main)
        val counters = explore.findViewById<RecyclerView>(R.id.explore_list)
        // The first explore row's counter reads 1, the single recommended user, which is also the
        // one row the recommended list shows later.
        waitFor { counters.findViewHolderForAdapterPosition(0)?.let { counters.text(0, R.id.counter) == "1" } == true }

        val field = explore.findViewById<EditText>(R.id.search_field)
        val results = explore.findViewById<RecyclerView>(R.id.recycler_view)
        field.setText("Bo") // direct chats match at once; the server is searched from three characters
        // Row 0 is the direct-chat match; row 1 is the notice that the query is too short for a
        // server search.
        waitFor { results.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Bobzy Gamma", results.text(0, R.id.title))
        assertEquals(App.s(R.string.main_contacts_search_not_enough), results.text(1, 0))
        field.setText("bobzy")
        // The query is now long enough, so the direct-chat match comes first and the server's
        // match follows it.
        waitFor { results.adapter!!.itemCount == 2 && results.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("Bobzy Gamma", "Bobzy Alpha"), (0..1).map { results.text(it, R.id.title) })
        // No one matches, so the only row left is the not-found text.
        field.setText("bobzyq")
        waitFor { results.findViewHolderForAdapterPosition(0)?.itemView is TextView }
        assertEquals(App.s(R.string.main_contacts_search_not_found), results.text(0, 0))

        // Clearing the query brings the explore rows back so the counter row can be clicked.
        field.setText("")
        idle()
        counters.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val recommended = started<UsersListActivity>(explore).findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { recommended.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.title)?.text?.toString() == "Bobzy Alpha" }
        assertEquals(1, recommended.adapter!!.itemCount)
    }

    @Test
    fun newUsersComePageByPage() {
        logIn()
        // Twenty-five users newer than the logged-in one.
        repeat(25) { addUser("Newbie $it") }
        val main = Robolectric.setupActivity(MainActivity::class.java)
        UserExploreActivity.start(main)
        val counters = started<UserExploreActivity>(main).findViewById<RecyclerView>(R.id.explore_list)
        waitFor { counters.findViewHolderForAdapterPosition(1)?.let { counters.text(1, R.id.counter) == "25" } == true }
        counters.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        // Opening the new-users list hides row 1's counter.
        assertEquals(View.GONE, counters.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.counter).visibility)

        val list = started<UsersListActivity>(counters.context as android.app.Activity).findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount == 21 && list.findViewHolderForAdapterPosition(0) != null }
        // Newest first: position i shows Newbie (24 - i).
        assertEquals("Newbie 24", list.text(0, R.id.title))
        list.scrollToPosition(20)
        waitFor { list.adapter!!.itemCount > 21 && list.findViewHolderForAdapterPosition(20)?.itemView?.findViewById<View>(R.id.title) != null }
        // The wait above needs a title view at position 20, so that row holds a user only once
        // more items have loaded; 24 - 20 gives Newbie 4.
        assertEquals("Newbie 4", list.text(20, R.id.title))
    }

    @Test
    fun invitesContactsNotYetOnTheAppBySms() {
        logIn()
        addUser("Dana Friend", "+996700123456")
        // One contact's number matches the server user's contact_phone once spaces are removed;
        // the other two have no account.
        PhoneContacts.rows = listOf("Anna" to "+996 700 111 222", "Dana" to "+996 700 123 456", "Zed" to "0700 999 888")
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        // READ_CONTACTS is granted first, so the screen can read contacts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val main = Robolectric.setupActivity(MainActivity::class.java)
        showSettingsTab(main).findViewById<View>(R.id.settings_invite_friends_link).performClick()
        val invite = started<SelectContactsActivity>(main)
        val list = invite.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the adapter is a SelectContactsAdapter and the row at position 4 is bound.
        waitFor { list.adapter is SelectContactsAdapter && list.findViewHolderForAdapterPosition(4) != null }

        // Those already on the app are listed apart, under their own header, and are not invited.
        assertEquals(App.s(R.string.settings_invite_header_already_in_grouvi), list.text(0, R.id.header_view_holder_title))
        // Contacts who are members show by their address-book name with a ~ in front.
        assertEquals("~ Dana", list.text(1, R.id.grouvi_user_view_holder_contact_name))
        assertEquals(listOf("Anna", "Zed"), (3..4).map { list.text(it, R.id.checkbox_view_holder_text) })
        // Both contacts who are not members are selected, then the right button sends the invite.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        invite.findViewById<View>(R.id.right_button).performClick()
        val sms = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The selected numbers, as written in the contacts, are joined with ';' in the sendto URI.
        assertEquals("+996 700 111 222;0700 999 888", sms.data!!.schemeSpecificPart)
        // The SMS body ends with a link built from the inviting user's id.
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith("users/${AppSession.getUser()!!.id}"))
    }
}
