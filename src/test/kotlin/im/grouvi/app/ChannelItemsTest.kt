/*
 * Builds chats directly in TestApp.server's channels, memberships and messages, then starts
 * MainActivity so its sync brings them into the Groups and Directs tabs. Each test then checks the
 * rows' titles, unread counters and last messages. bob is a lazily created earlier user who writes
 * the messages; each test touches bob before its own logInByPhone, so the session user is someone
 * else. tab selects a bottom-navigation position and returns that tab fragment's list, which rows
 * reads as one view per adapter item.
 */
package im.grouvi.app

import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.Assert.assertTrue
import android.widget.EditText
import im.grouvi.app.ui.activities.ExploreActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** The Groups and Directs tabs list the chats that the sync after login brings. */
@RunWith(RobolectricTestRunner::class)
class ChannelItemsTest {
    @get:Rule
    val rx = ImmediateRx()
    private val server get() = TestApp.server
    /**
     * Read at each use, so it is whoever logged in most recently.
     */
    private val me get() = AppSession.getUser()!!.id
    /**
     * Touching bob logs in a fresh phone user and names it Bob on the server; the next
     * logInByPhone then replaces the session.
     */
    private val bob by lazy { logInByPhone(); server.users[AppSession.getUser()!!.id]!!.apply { addProperty("full_name", "Bob"); addProperty("first_name", "Bob") } }

    /** A group the session user is in, with messages from Bob, the last one minutes ago. */
    private fun group(name: String, messages: Int, minutesAgo: Long = 0): Long {
        // The next id after the largest one the server holds, so a new group never reuses an
        // existing id.
        val id = server.channels.keys.max() + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("name", name) }
        server.memberships += me to id
        server.memberships += bob["id"].asLong to id
        for (serial in 1L..messages) server.addMessage(id, JsonObject().apply {
            addProperty("text", "Hi $serial"); add("user", bob)
            // Message n is dated 60 × minutesAgo + (messages − n) seconds ago, so the last one is
            // newest. Two messages at 0 minutes are 1 s and 0 s old, while the first of 150 at 30
            // minutes is 1949 s old.
            addProperty("created_at", Instant.now().minusSeconds(60 * minutesAgo + messages - serial).toString())
        })
        return id
    }

    private fun tab(main: MainActivity, position: Int): RecyclerView {
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).selectedItemId = position
        idle()
        // Each tab's fragment carries its position in its arguments, which picks out the one
        // shown.
        return main.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == position }.view!!.findViewById(R.id.recycler_view)
    }

    /**
     * The !! fails for an item that has no view holder.
     */
    private fun RecyclerView.rows() = (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    /**
     * A hidden view reads as empty, so an absent counter compares as no text.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * The bottom navigation's first child holds one view per tab; position picks the tab whose
     * badge is read.
     */
    private fun badge(main: MainActivity, position: Int) =
        ((main.findViewById<ViewGroup>(R.id.bottom_navigation).getChildAt(0) as ViewGroup).getChildAt(position)).findViewById<TextView>(R.id.tab_badge).text.toString()

    @Test
    fun groupsTabListsSyncedChatsAndOpensOne() {
        bob
        logInByPhone()
        group("Alpha", 2)
        group("Beta", 0)
        // Opening a direct channel with Bob gives the Directs tab its one entry.
        ApiClient.service.getDirectChannel(bob["id"].asLong).toBlocking().single()
        val main = Robolectric.setupActivity(MainActivity::class.java)

        val rows = tab(main, 1).rows()
        // Alpha has two unread messages; the My saves entry sits between it and Beta, which has no
        // messages.
        assertEquals(listOf("Alpha" to "2", "My saves" to "", "Beta" to ""), rows.map { it.text(R.id.title) to it.text(R.id.counter) })
        // The last message's author and text show on the row.
        assertEquals("Bob: ", rows[0].text(R.id.user_name))
        assertEquals("Hi 2", rows[0].text(R.id.subtitle))
        assertEquals(listOf("Bob"), tab(main, 2).rows().map { it.text(R.id.title) })

        rows[0].performClick()
        // The chat is built from the intent that the row click started.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Alpha", chat.findViewById<TextView>(R.id.toolbar_title).text.toString())

        showSettingsTab(main).findViewById<View>(R.id.setting_my_saves).performClick()
        val saves = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("My saves", saves.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun pinnedFirstThenNewestCountsCappedAndMuteReachesServer() {
        bob
        logInByPhone()
        // Old's 150 unread messages show as 99+.
        val old = group("Old", 150, minutesAgo = 30)
        server.membership(me, group("Pinned", 1, minutesAgo = 60)).addProperty("pinned", true)
        server.membership(me, group("Muted", 3)).addProperty("muted", true)
        val main = Robolectric.setupActivity(MainActivity::class.java)

        val list = tab(main, 1)
        // Pinned comes first even though its message is oldest; the rest follow by latest message.
        assertEquals(listOf("Pinned" to "1", "Muted" to "3", "Old" to "99+", "My saves" to ""),
            list.rows().map { it.text(R.id.title) to it.text(R.id.counter) })
        // The badge expects 2, which leaves Muted out of the count.
        assertEquals("2", badge(main, 1))

        // A long press on Old opens its context menu, whose first action is Mute.
        list.rows()[2].performLongClick()
        idle()
        val menu = (main.supportFragmentManager.findFragmentByTag("open_bottom_context_menu") as DialogFragment).dialog!!
        val actions = menu.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        assertEquals("Mute", actions.rows()[0].text(R.id.bottom_action_item_text))
        actions.rows()[0].performClick()
        idle()
        assertEquals(true, server.membership(me, old)["muted"].asBoolean)
        // Once Old is muted, the badge drops to 1.
        assertEquals("1", badge(main, 1))
    }

    @Test
    fun aNameStartingWithASpaceShowsItsInitials() {
        bob
        logInByPhone()
        // The leading space must not shift the initials: "Book club" gives "BC".
        group(" Book club", 0)
        val row = tab(Robolectric.setupActivity(MainActivity::class.java), 1).rows().first { it.text(R.id.title).contains("Book club") }
        assertEquals("BC", row.findViewById<View>(R.id.group_avatar_view).text(R.id.letters_text_view))
    }

    @Test
    fun theListComesBackWhenTheTabsViewIsMadeAgain() {
        bob
        logInByPhone()
        group("Gamma", 1)
        val main = Robolectric.setupActivity(MainActivity::class.java)
        tab(main, 1)
        val fragment = main.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == 1 }
        // Detaching and attaching destroy and rebuild the fragment's view, which must show the
        // list again.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertTrue(tab(main, 1).rows().any { it.text(R.id.title) == "Gamma" })
    }

    @Test
    fun searchButtonFindsPublicGroupsFromThreeCharactersAndOpensOne() {
        logInByPhone()
        val name = "Chess " + newPhoneNumber()
        // One public and one private group share the name, and both are recommended.
        listOf("public", "private").forEach { privacy ->
            val id = server.channels.keys.max() + 1
            server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("name", name); addProperty("privacy", privacy) }
            server.recommendedGroups += id
        }
        val main = Robolectric.setupActivity(MainActivity::class.java)
        tab(main, 1)
        main.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == 1 }.view!!.findViewById<View>(R.id.fab).performClick()
        val explore = Robolectric.buildActivity(ExploreActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val counters = explore.findViewById<RecyclerView>(R.id.explore_list).apply { measure(0, 0); layout(0, 0, 1000, 5000) }
        // The first row of the explore list opens the recommended groups.
        counters.rows()[0].performClick() // recommended
        assertTrue(name in explore.groups.map { it.name })

        val field = explore.findViewById<EditText>(R.id.search_field)
        field.setText(name.take(2))
        // Two characters are too few, so the search returns nothing.
        assertEquals(0, explore.groups.size)
        field.setText(name)
        // The search finds only the public group, though both share the name.
        assertEquals(listOf(name), explore.groups.map { it.name }) // not the private one
        explore.findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 5000) }.rows()[0].findViewById<View>(R.id.channel_wrapper).performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(explore).nextStartedActivity).setup().get()
        assertEquals(name, chat.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
