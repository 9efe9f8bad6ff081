/*
 * Drives the administration screens under Robolectric. Each test logs users in against
 * TestApp.server, opens the hub as an admin, taps through to a screen, and checks both its views
 * and the server's stored records. tap clicks a view and next builds the activity that its intent
 * started; list lays out a RecyclerView so its rows exist; choose picks an entry in the open
 * bottom sheet. RxJava 2 schedulers are swapped for trampoline around each test, so requests
 * finish before the next line runs.
 */
package im.grouvi.app

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersAdapter
import im.grouvi.app.modules.settings.showReports.ReportedItemsActivity
import im.grouvi.app.ui.activities.SettingsAddUserActivity
import im.grouvi.app.ui.activities.ManageAppContactsActivity
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsActivity
import android.widget.EditText
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.modules.settings.manageUsers.ManageUsersAdapter
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import com.google.gson.JsonObject
import im.grouvi.app.modules.settings.managePosts.ManagePostsActivity
import im.grouvi.app.ui.activities.PostActivity

/** The app administration screens, from the Settings tab's hub, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppAdministrationTest {
    @get:Rule
    val rx = ImmediateRx()
    private val server get() = TestApp.server

    @Before fun rx2() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After fun rx2Reset() {
        // Reset so the trampoline handlers do not carry over into other test classes.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Logs a new user in by phone with this name (and app role), synced; returns the server's user. */
    private fun logIn(name: String, role: String? = null) = newPhoneNumber().let { n ->
        logInByPhone(n)
        // The server keys users by phone with the +996 prefix. Name and role are written to the
        // record before the sync, so the synced session carries them.
        server.user("+996$n")!!.apply {
            addProperty("full_name", name)
            role?.let { addProperty("app_role", it) }
            // Blocks until the sync completes, so the session reflects the record when logIn
            // returns.
            LoginHelper.syncDataObservable().toBlocking().subscribe()
        }
    }

    /** Opens the hub from the Settings tab, as an app admin taps it. */
    private fun openHub(): Activity {
        logIn("Ada Admin", "admin")
        val main = Robolectric.setupActivity(MainActivity::class.java)
        return tap(main, showSettingsTab(main).findViewById(R.id.setting_app_settings))
    }

    private fun openFromHub(row: Int) = openHub().let { tap(it, it.findViewById(row)) as AppCompatActivity }

    /** Taps the view and returns the screen that it started. */
    private fun tap(from: Activity, view: View): Activity {
        view.performClick()
        return next(from)
    }

    private fun next(from: Activity): Activity {
        idle()
        val intent = shadowOf(from).nextStartedActivity
        // The class named in the intent is built with that same intent and run through setup, so
        // it reaches the resumed state with its extras.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Without a measure and layout pass the RecyclerView creates no view holders; the 5000-pixel
     * height lets many rows be laid out.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 5000) }

    private fun Activity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    /** Chooses the action with this title in the bottom sheet that is open. */
    private fun AppCompatActivity.choose(title: Int) {
        idle()
        // The newest BottomDynamicContextMenuFragment is the open sheet, and its entries are
        // matched by text, not by position.
        val sheet = supportFragmentManager.fragments.filterIsInstance<BottomDynamicContextMenuFragment>().last().containerView
        (0 until sheet.childCount).map { sheet.getChildAt(it) as TextView }.first { it.text == getString(title) }.performClick()
        idle()
    }

    @Test
    fun manageUsersSearchesBlocksAndVerifies() {
        // newPhoneNumber makes the name unique, so the search below matches Bob alone.
        val name = "Bob " + newPhoneNumber()
        val bob = logIn(name)["id"].asLong
        val users = openFromHub(R.id.setting_manage_users)
        assertTrue((users.findViewById<RecyclerView>(R.id.recycler_view).adapter as ManageUsersAdapter).items.isNotEmpty())
        shadowOf(users).clickMenuItem(R.id.search_button)
        val screen = next(users) as AppCompatActivity
        val search = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_button).actionView as SearchView
        // Two characters are below the search minimum, so the info text shows the too-short
        // message.
        search.setQuery("Bo", false)
        idle()
        assertEquals(screen.getString(R.string.settings_admin_query_too_short), screen.findViewById<TextView>(R.id.info_text).text.toString())
        search.setQuery(name, false)
        idle()
        assertEquals(listOf(bob), (screen.list().adapter as ManageUsersAdapter).items.map { it.id })
        // Bob is the only match, so his row is at position 0.
        val position = 0
        screen.row(position).performClick()
        screen.choose(R.string.settings_admin_users_manage_users_bottom_sheet_block)
        // Each action is picked from its own sheet, opened by a tap on the row.
        screen.row(position).performClick()
        screen.choose(R.string.settings_admin_users_manage_users_bottom_sheet_verify)

        // Both the server's record and the row's icons must show the two changes.
        assertEquals("blocked", server.users[bob]!!["status"].asString)
        assertTrue(server.users[bob]!!["verified"].asBoolean)
        assertEquals(View.VISIBLE, screen.row(position).findViewById<View>(R.id.blocked_image).visibility)
        assertEquals(View.VISIBLE, screen.row(position).findViewById<View>(R.id.verified_image).visibility)
    }

    @Test
    fun blockedUserIsUnblockedFromItsRowMenu() {
        // Carl is marked blocked directly in the server's record; openFromHub then logs Ada in as
        // admin.
        val carl = logIn("Carl Cole").apply { addProperty("status", "blocked") }["id"].asLong
        val screen = openFromHub(R.id.setting_blocked_users)
        val adapter = screen.list().adapter as BlockedUsersAdapter
        screen.row(adapter.items.indexOfFirst { it.id == carl }).findViewById<View>(R.id.menu_button).performClick()
        screen.choose(R.string.settings_admin_users_manage_users_bottom_sheet_unblock)

        assertFalse(adapter.items.any { it.id == carl })
        assertEquals("active", server.users[carl]!!["status"].asString)
    }

    /**
     * Presses the positive button of the newest dialog, then idles so the request it sends
     * completes.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Each switch holds on a reopened screen: on shows the group that it made, off lets it be switched on again. */
    @Test
    fun mandatoryGroupTurnsOnAndOff() {
        val hub = openHub()
        // Each open taps the hub row again, giving a fresh screen that reads the current state.
        fun open() = tap(hub, hub.findViewById(R.id.setting_mandatory_group))
        fun Activity.switch() = findViewById<SettingItemView>(R.id.mandatory_group_switch).itemSwitch
        fun Activity.holder() = findViewById<View>(R.id.group_holder)
        // Turns the switch, confirms the dialog and closes the screen, then returns that same
        // activity so its views can still be checked.
        fun Activity.flip() = apply { switch().performClick(); confirm(); finish() }
        val screen = open()
        assertFalse(screen.switch().isChecked)
        screen.flip()
        // Turning the switch on creates exactly one channel with mandatory privacy.
        val group = server.channels.values.single { it["privacy"]?.asString == "mandatory" }["id"].asLong
        // Every known user is added to it: the memberships for the group equal the number of
        // users.
        assertEquals(server.users.size, server.memberships.count { it.second == group })

        val on = open()
        assertTrue(on.switch().isChecked)
        assertEquals("Everyone", on.holder().findViewById<TextView>(R.id.title).text.toString())
        on.flip()
        // Turning it off deletes the channel and hides the group holder on the same screen.
        assertFalse(server.channels.containsKey(group))
        assertEquals(View.GONE, on.holder().visibility)

        val off = open()
        assertFalse(off.switch().isChecked)
        assertEquals(View.GONE, off.holder().visibility)
        off.flip()
        // Turning it on again shows the holder without reopening the screen.
        assertEquals(View.VISIBLE, off.holder().visibility)
        open().flip()
        // The final flip turns it off, so no mandatory channel is left.
        assertFalse(server.channels.values.any { it["privacy"]?.asString == "mandatory" })
    }

    @Test
    fun reportsOnAReportedUserShowReporterDateAndReason() {
        val dan = logIn("Dan Dale")["id"].asLong
        // Eve logs in last, so the report below is sent as Eve.
        logIn("Eve Evans")
        ApiClient.service.reportUser(dan, "spam").toBlocking().subscribe()
        val hub = openHub()
        // The hub's badge counts distinct reported users, not reports.
        val reported = server.reports.map { it["user_id"].asLong }.distinct().size
        assertEquals("$reported", hub.findViewById<View>(R.id.setting_reported_users).findViewById<TextView>(R.id.counter_badge).text.toString())

        val list = tap(hub, hub.findViewById(R.id.setting_reported_users)) as ReportedItemsActivity
        // Taps Dan's row in the reported list, then reads the first row of his reports.
        val reports = tap(list, list.row(list.items.indexOfFirst { it.id == dan })).row(0)
        assertEquals("Eve Evans", reports.findViewById<TextView>(R.id.reporter_name).text.toString())
        // The reason "spam" is shown capitalised after the date.
        assertTrue(reports.findViewById<TextView>(R.id.report_info).text.endsWith(" - Spam"))
    }

    @Test
    fun plainUserHasNoAdministration() {
        val pat = logIn("Pat Plain")["id"].asLong
        val settings = showSettingsTab(Robolectric.setupActivity(MainActivity::class.java))
        // The admin section is hidden for a user without an app role.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.app_admin_items).visibility)
        // blockingGet hands back the call's error rather than throwing it; a 403 means the server
        // refused the block.
        assertEquals(403, (ApiClient.service.blockAppUser(pat).blockingGet() as HttpException).code())
        assertFalse(server.users[pat]!!.has("status"))
        // The RxJava 1 call throws, so runCatching captures the exception so its code can be read.
        assertEquals(403, (runCatching { ApiClient.service.getCategories().toBlocking().single() }.exceptionOrNull() as HttpException).code())
    }

    /** Fills the open user form and saves it; returns to the list. */
    private fun fillAndSave(form: Activity, name: String, description: String) {
        form.findViewById<EditText>(R.id.full_name).setText(name)
        form.findViewById<EditText>(R.id.description).setText(description)
        form.findViewById<View>(R.id.save_button).performClick()
        idle()
        assertTrue(form.isFinishing)
    }

    @Test
    fun unregisteredUserIsAddedThenEdited() {
        val name = "Uma " + newPhoneNumber()
        val screen = openFromHub(R.id.setting_unregistered_users) as SettingsAddUserActivity
        // Row 0 of the list holds the add-manually button.
        fillAndSave(tap(screen, screen.row(0).findViewById(R.id.add_manually)), name, "Writer")
        val uma = server.users.values.single { it["full_name"].asString == name }
        // Users added this way are stored as unregistered.
        assertTrue(uma["unregistered"].asBoolean)

        // The +1 skips the row holding the add button: the view model's user at index 0 is on row
        // 1.
        val position = screen.viewModel.getUsers().indexOfFirst { it.fullName == name } + 1
        val form = tap(screen, screen.row(position).findViewById(R.id.image_button))
        assertEquals(name, form.findViewById<EditText>(R.id.full_name).text.toString())
        fillAndSave(form, name, "Poet")
        assertEquals("Poet", uma["description"].asString)
        // position - 1 maps the row back to the view model's index, which must already hold the
        // new description.
        assertEquals("Poet", screen.viewModel.getUsers()[position - 1].description)
    }

    @Test
    fun onlyUnregisteredAuthorsAreEditableAndEditsShowAtOnce() {
        // Rita is a registered article author. Al logs in last, so the session belongs to the
        // admin.
        logIn("Rita Writer").addProperty("article_author", true)
        logIn("Al Admin", "admin")
        // Gus is created as an unregistered user through the API.
        val ghost = ApiClient.service.createUnregisteredUser(hashMapOf("full_name" to "Gus Ghost")).toBlocking().single().id
        val posts = openFromHub(R.id.setting_posts)
        val screen = tap(posts, posts.findViewById(R.id.setting_app_authors)) as ArticleAuthorsActivity
        val items = screen.adapter.items
        // A registered author's row shows no menu button, so it cannot be edited.
        assertEquals(View.GONE, screen.row(items.indexOfLast { it.fullName == "Rita Writer" }).findViewById<View>(R.id.menu_button).visibility)
        val position = items.indexOfFirst { it.id == ghost }
        fillAndSave(tap(screen, screen.row(position).findViewById(R.id.menu_button)), "Gus Grey", "")
        // Once the form saves, the adapter holds the new name at the same position.
        assertEquals("Gus Grey", screen.adapter.items[position].fullName)
    }

    @Test
    fun postsPageAndCategoriesAreListed() {
        val title = "Post " + newPhoneNumber()
        // One post more than LIMIT, so a second page exists.
        repeat(ManagePostsActivity.LIMIT + 1) { server.addPost(JsonObject().apply { addProperty("title", title) }) }
        server.categories += JsonObject().apply { addProperty("id", 1); addProperty("name", "News") }
        val hub = openFromHub(R.id.setting_posts)
        val posts = tap(hub, hub.findViewById(R.id.setting_manage_posts)) as ManagePostsActivity
        assertEquals(title, posts.row(0).findViewById<TextView>(R.id.title).text.toString())
        idle() // the list's end showed: the next page
        // Once the next page loads, the list holds more than one page.
        assertTrue(posts.posts.size > ManagePostsActivity.LIMIT)
        assertTrue(tap(posts, posts.row(0)) is PostActivity)
        // The categories screen opens from the posts settings screen.
        val categories = tap(hub, hub.findViewById(R.id.setting_manage_categories)).findViewById<ViewGroup>(R.id.settings_list)
        assertEquals("News", categories.getChildAt(0).findViewById<TextView>(R.id.item_title).text.toString())
    }

    @Test
    fun appContactIsToggled() {
        val name = "Cleo " + newPhoneNumber()
        val cleo = logIn(name)["id"].asLong
        val screen = openFromHub(R.id.setting_app_contacts) as ManageAppContactsActivity
        val search = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_button)
        // The search view is expanded first, so its action view takes the query.
        search.expandActionView()
        (search.actionView as SearchView).setQuery(name, false)
        idle()
        // Tapping the row's image button adds Cleo to the app's contacts.
        screen.row(0).findViewById<View>(R.id.image_button).performClick()
        assertTrue(server.users[cleo]!!["app_contact"].asBoolean)
        // The filter limits the assertion to Cleo's id, whatever other ids the set holds.
        assertEquals(setOf(cleo), screen.viewModel.selectedUserIds.filter { it == cleo }.toSet())
    }
}
