/*
 * Tests a group's info screen and the management screens that it opens, with each group and user
 * seeded on the test server. Screens are chained with next(), which checks that the started intent
 * targets the expected activity and then builds it. The rows() and row() helpers find list rows by
 * the text they show. Management actions are verified against the server's memberships, join
 * requests and membership data. A plain member is checked both on screen and through direct API
 * calls.
 */
package im.grouvi.app

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import im.grouvi.app.adapters.holders.GroupInfoViewHolder
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.modules.settings.showReports.ShowReportsActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.GroupBannedMembersActivity
import im.grouvi.app.ui.activities.GroupInfoActivity
import im.grouvi.app.ui.activities.JoinRequestsActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.ManageAdminsActivity
import im.grouvi.app.ui.activities.MediaViewActivity
import im.grouvi.app.ui.activities.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import java.time.Instant

/** A group's info from its chat; join requests, reported users, shared media; its admins and banned members for its owner and admins. */
@RunWith(RobolectricTestRunner::class)
class GroupInfoTest {
    @get:Rule val rx = ImmediateRx()
    private val server get() = TestApp.server
    /**
     * The session user's id, so it needs logInByPhone to have run first.
     */
    private val me get() = AppSession.getUser()!!.id

    /**
     * The new id is one past the largest user id, which needs at least one user stored, as holds
     * after a login.
     */
    private fun user(name: String) = (server.users.keys.max() + 1).also { id -> server.users[id] = JsonObject().apply { addProperty("id", id); addProperty("full_name", name) } }

    /** A group owned by the session user unless owner is given, with these members besides the session user. */
    private fun group(name: String, vararg members: Long, owner: Long = me): GroupChannel {
        // The next id is one past the largest channel id, or 1 when no channels exist.
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "private"); addProperty("name", name); addProperty("owner_id", owner) }
        (listOf(me) + members.toList()).forEach { server.memberships += it to id }
        // The GroupChannel is parsed from the stored JSON, so the app sees what the server holds.
        return GsonFactory.gson.fromJson(server.channels[id], GroupChannel::class.java)
    }

    /**
     * Fails unless the next started intent targets A. It then builds that activity and idles so
     * its loads finish.
     */
    private inline fun <reified A : Activity> next(from: Activity): A =
        Robolectric.buildActivity(A::class.java, shadowOf(from).nextStartedActivity.also { assertEquals(A::class.java.name, it.component!!.className) }).setup().get().also { idle() }

    private fun info(channel: GroupChannel, membership: Membership?): GroupInfoActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        GroupInfoActivity.start(main, channel, membership)
        return next(main)
    }

    private fun Activity.rows() = window.decorView.rows()
    private fun Activity.row(name: String) = window.decorView.row(name)
    /**
     * Only rows with a bound holder are returned, so rows scrolled out of view are left out.
     */
    private fun View.rows() = findViewById<RecyclerView>(R.id.recycler_view).let { list -> (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView } }
    /**
     * A row matches when its title, username or name text equals the name. first throws when no
     * row matches.
     */
    private fun View.row(name: String) = rows().first { r -> listOf(R.id.title, R.id.username, R.id.name_text).any { r.findViewById<TextView>(it)?.text?.toString() == name } }
    /**
     * The group's header is the holder at position 0 of the list.
     */
    private fun Activity.header() = findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0) as GroupInfoViewHolder
    private fun Activity.menuItem(id: Int) = findViewById<Toolbar>(phill.app.R.id.toolbar).menu.findItem(id)
    /**
     * A getter, so each use builds a fresh membership and the change to spammersCount below stays
     * within that test.
     */
    private val owner get() = Membership().apply { role = MembershipRole.OWNER }

    @Test
    fun theChatTitleOpensTheInfoWhosePendingRequestsAreAcceptedThere() {
        logInByPhone()
        val bob = user("Ben Gray")
        val channel = group("Club", bob)
        val dan = user("Dan Gray")
        server.joinRequests += JsonObject().apply { addProperty("channel_id", channel.id); addProperty("user_id", dan); addProperty("requested_at", Instant.now().toString()) }
        val main = Robolectric.setupActivity(MainActivity::class.java)
        // Item 1 of the bottom bar is the Groups tab.
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).selectedItemId = 1
        idle()
        main.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == 1 }.view!!.row("Club").performClick()
        val chat = next<ChatActivity>(main)
        chat.findViewById<View>(R.id.toolbar_content_wrapper).performClick()

        val info = next<GroupInfoActivity>(chat)
        val header = info.header()
        assertEquals("Club", header.groupTitle.text.toString())
        // Two members: the session user and Ben.
        assertEquals(App.sp(R.plurals.entity_n_members, 2), header.membersCount.text.toString())
        assertEquals(View.VISIBLE, info.row("Ben Gray").visibility)
        // Child 1 of the header menu is the join requests entry, and it shows while a request is
        // pending.
        val requests = header.menuItemsLayout.getChildAt(1)
        assertEquals(View.VISIBLE, requests.visibility)
        requests.performClick()

        val screen = next<JoinRequestsActivity>(info)
        screen.row("Dan Gray").findViewById<View>(R.id.accept_button).performClick()
        // Accepting makes Dan a member and removes every request for this channel.
        assertTrue(dan to channel.id in server.memberships)
        assertTrue(server.joinRequests.none { it["channel_id"].asLong == channel.id })
        // The requests screen closes after its only request is handled.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rejectingARequestLeavesTheUserOut() {
        logInByPhone()
        val channel = group("Closed")
        val eve = user("Eve Gray")
        server.joinRequests += JsonObject().apply { addProperty("channel_id", channel.id); addProperty("user_id", eve) }
        // Opens the requests screen straight from the info screen, without a pending count.
        val screen = info(channel, owner).let { it.startActivity(JoinRequestsActivity.getIntent(it, channel)); next<JoinRequestsActivity>(it) }
        screen.row("Eve Gray").findViewById<View>(R.id.reject_button).performClick()
        assertTrue(eve to channel.id !in server.memberships)
    }

    @Test
    fun shareReportedUsersAndSharedMediaOpenTheirScreens() {
        logInByPhone()
        val bob = user("Ben Gray")
        val channel = group("Watched", bob)
        // A report on Ben, so the reported users entry has something to show.
        server.reports += JsonObject().apply { addProperty("id", 990000L + channel.id); addProperty("user_id", bob); addProperty("reason", "spam"); addProperty("updated_at", Instant.now().toString()); add("reporter", server.users[me]) }
        server.addMessage(channel.id, JsonObject().apply {
            add("user", server.users[bob])
            add("attachments", JsonArray().apply { add(JsonObject().apply { addProperty("type", "image"); addProperty("media_url", "${server.url}files/x.png"); addProperty("thumb_url", "${server.url}files/x.png") }) })
        })
        // spammersCount 1 is given on the membership passed to the info screen.
        val info = info(channel, owner.apply { spammersCount = 1 })
        info.header().shareLink.performClick()
        next<ShareActivity>(info)
        // Header entries 0 to 2 are reported users, join requests and shared media; the middle one
        // is unused here.
        val (reported, _, media) = (0..2).map { info.header().menuItemsLayout.getChildAt(it) }
        reported.performClick()
        next<ShowReportsActivity>(info)
        media.performClick()
        next<MediaViewActivity>(info)
    }

    @Test
    fun theOwnerMakesAMemberAnAdminFoundBySearch() {
        logInByPhone()
        val bob = user("Ben Gray")
        val channel = group("Team", bob, user("Cy Gray"))
        val info = info(channel, owner)
        info.findViewById<Toolbar>(phill.app.R.id.toolbar).menu.performIdentifierAction(R.id.group_admins, 0)
        val admins = next<ManageAdminsActivity>(info)
        // Three rows: the session user, Ben and Cy.
        assertEquals(3, admins.rows().size)
        (admins.menuItem(R.id.search_button).actionView as SearchView).setQuery("ben", false)
        idle()
        // The query "ben" leaves only Ben's row.
        assertEquals(1, admins.rows().size)
        admins.row("Ben Gray").findViewById<View>(R.id.image_button).performClick()
        // The tap on the row's button stores role "admin" in Ben's membership on the server.
        assertEquals("admin", server.membershipData[bob to channel.id]!!["role"].asString)
    }

    @Test
    fun aBannedMemberShowsWhoBannedThemAndIsUnbanned() {
        logInByPhone()
        val bob = user("Ben Gray")
        val channel = group("Strict", bob)
        // Ben is banned by Cy with no end date.
        server.membership(bob, channel.id).apply { addProperty("ban_type", "banned"); addProperty("banner_name", "Cy") }
        val info = info(channel, owner)
        info.findViewById<Toolbar>(phill.app.R.id.toolbar).menu.performIdentifierAction(R.id.group_banned, 0)
        val banned = next<GroupBannedMembersActivity>(info)
        val row = banned.row("Ben Gray")
        assertEquals("by Cy", row.findViewById<TextView>(R.id.banned_by).text.toString())
        // With no end date the ban reads as the "forever" text.
        assertEquals(App.s(R.string.group_chat_reported_messages_forever), row.findViewById<TextView>(R.id.ban_until_date).text.toString())
        row.findViewById<View>(R.id.edit_icon).performClick()
        // Unbanning clears ban_type on the server.
        assertNull(server.membershipData[bob to channel.id]!!["ban_type"])
        // With no banned member left, the info text shows.
        assertEquals(View.VISIBLE, banned.findViewById<View>(R.id.info_text).visibility)
    }

    @Test
    fun aPlainMemberSeesNoManagementAndTheServerRefusesThem() {
        logInByPhone()
        // Ola owns the group and the session user is only a member.
        val channel = group("Other", owner = user("Ola Gray"))
        val info = info(channel, Membership())
        assertNull(info.menuItem(R.id.group_admins))
        // Each call is made straight to the API, so the refusal is the server's and not just the
        // hidden menu's.
        listOf({ ApiClient.service.getJoinRequests(channel.id) }, { ApiClient.service.addGroupAdmin(channel.id, me) }, { ApiClient.service.getBannedMembers(channel.id, 1, 20) }).forEach {
            assertEquals(403, (runCatching { it().toBlocking().first() }.exceptionOrNull() as HttpException).code())
        }
    }
}
