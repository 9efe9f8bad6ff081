/*
 * Robolectric tests for SearchMessagesActivity, run against groups and messages created on
 * TestApp.server by the group helper. Search is reached either from ChatActivity's search menu
 * item or directly through SearchMessagesActivity.start. Typing goes through the SearchView found
 * in the window's view tree. Results are read from messagesViewModel rather than from the views,
 * so rows outside the screen count as well. The tests cover the query, the kind filters, keeping
 * results across recreation, the empty state, and paging.
 */
package im.grouvi.app

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import im.grouvi.app.entity.Channel
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.SearchMessagesActivity
import im.grouvi.app.ui.extensions.ChatMessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Searching a chat's messages by text or filter, the results drawn as messages; a tap opens the chat there. */
@RunWith(RobolectricTestRunner::class)
class SearchMessagesTest {
    @get:Rule val rx = ImmediateRx()
    private val server get() = TestApp.server

    /** A group the session user (if any) is in, with these texts from Ann; a text starting "photo" comes with a photo. */
    private fun group(name: String, texts: List<String>): Channel {
        // The new id continues after the highest channel id, or is 1 when there are none.
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "public"); addProperty("name", name) }
        // Membership is added only when someone is logged in, so tests without a login still get a
        // public group.
        AppSession.getUser()?.let { server.memberships += it.id to id }
        // The sender's id is derived from the channel id, so each group gets its own sender.
        // Channel 5, for example, gets 770005.
        val ann = JsonObject().apply { addProperty("id", 770000 + id); addProperty("full_name", "Ann Adams") }
        texts.forEach { text ->
            server.addMessage(id, JsonObject().apply {
                addProperty("text", text); add("user", ann)
                // Only texts starting with "photo" carry an image attachment, pointing at
                // files/none.png.
                if (text.startsWith("photo")) add("attachments", JsonArray().apply { add(JsonObject().apply {
                    addProperty("type", "image"); addProperty("media_url", "${server.url}files/none.png"); addProperty("thumb_url", "${server.url}files/none.png"); addProperty("width", 20); addProperty("height", 20) }) })
            })
        }
        // Converts the server's JSON into the app's Channel through the app's own Gson setup.
        return GsonFactory.gson.fromJson(server.channels[id], Channel::class.java)
    }

    private fun open(channel: Channel): SearchMessagesActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SearchMessagesActivity.start(main, channel, null)
        // The idle lets the screen's first load settle before the test types anything.
        return Robolectric.buildActivity(SearchMessagesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * A depth-first search that returns this view if it is a SearchView and otherwise searches the
     * children in order. A leaf that is not a SearchView fails the ViewGroup cast, and runCatching
     * turns that into null. firstNotNullOf throws when no SearchView is found.
     */
    private fun View.searchView(): SearchView = this as? SearchView ?: (this as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).searchView() }.getOrNull() } }
    /**
     * The query is set without submitting it, so results come from the text-change path. The idle
     * lets them arrive.
     */
    private fun SearchMessagesActivity.type(text: String) { window.decorView.searchView().setQuery(text, false); idle() }
    private fun SearchMessagesActivity.results() = findViewById<RecyclerView>(R.id.messages_recycler_view)
    private fun SearchMessagesActivity.texts() = messagesViewModel.items.map { it.message.text }

    @Test
    fun searchFromTheChatShowsMatchesAsMessagesAndATapOpensTheChatThere() {
        logInByPhone()
        group("Fruit", listOf("I like apples", "Pears", "An apple a day"))
        val main = Robolectric.setupActivity(MainActivity::class.java)
        // Selecting navigation item 1 shows the fragment whose "position" argument is 1, and the
        // test taps the "Fruit" row in that list.
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).selectedItemId = 1
        idle()
        val tab = main.supportFragmentManager.fragments.first { it.arguments?.getInt("position") == 1 }.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until tab.adapter!!.itemCount).map { tab.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.title).text.toString() == "Fruit" }.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The chat's search menu item starts SearchMessagesActivity.
        shadowOf(chat).clickMenuItem(R.id.chat_search)
        val search = Robolectric.buildActivity(SearchMessagesActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        idle()
        // The filter strip is shown before anything is typed.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.filter_items_recyclerview).visibility)

        search.type("apple")
        // "Pears" is left out, and the two matches keep the order in which they were sent.
        assertEquals(listOf("I like apples", "An apple a day"), search.texts())
        val row = search.results().findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row is ChatMessageView)
        row.performClick()
        val jump = shadowOf(search).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, jump.component!!.className)
        // The first result is the group's first message, so the jump into the chat carries serial
        // 1.
        assertEquals(1L, jump.getLongExtra(AbstractChatActivity.keySerial, 0))
    }

    @Test
    fun aFilterPicksItsKindAndATextNarrowsIt() {
        val search = open(group("Mixed", listOf("photo of a cat", "a cat", "photo of a dog")))
        // The filter at position 4 keeps only the messages that carry an image attachment, as the
        // next assertion shows.
        search.findViewById<RecyclerView>(R.id.filter_items_recyclerview).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        idle()
        assertEquals(listOf("photo of a cat", "photo of a dog"), search.texts())
        search.type("cat")
        // The typed text narrows the results within the chosen filter.
        assertEquals(listOf("photo of a cat"), search.texts())
    }

    @Test
    fun resultsStayWhenTheScreenIsRecreated() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SearchMessagesActivity.start(main, group("Turned", listOf("apple pie", "pear")), null)
        val screen = Robolectric.buildActivity(SearchMessagesActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle()
        screen.get().type("apple")
        // recreate() tears the activity down and builds it again, so the assertion needs the
        // results to outlive that.
        screen.recreate()
        idle()
        assertEquals(listOf("apple pie"), screen.get().texts())
    }

    @Test
    fun noMatchShowsTheNotFoundText() {
        val search = open(group("Quiet", listOf("hello")))
        search.type("zebra")
        val info = search.findViewById<TextView>(R.id.info_text)
        assertEquals(View.VISIBLE, info.visibility)
        // When nothing matches, info_text becomes visible and shows the not-found string.
        assertEquals(App.s(R.string.chat_search_no_messages_found), info.text.toString())
    }

    @Test
    fun resultsComeTwentyAtATimeOlderOnesAboveAsTheListScrollsUp() {
        val search = open(group("Busy", (1..25).map { "match $it" }))
        search.type("match")
        // A page holds 20 results, with the newest at the bottom. Of the 25 matches, "match 6" to
        // "match 25" load first.
        assertEquals(20, search.results().adapter!!.itemCount)
        assertEquals("match 25", search.texts().last())
        search.results().scrollToPosition(0); idle()
        // After scrolling to the top, one more pixel upward loads the older results above,
        // bringing the count to 25 with "match 1" first.
        search.results().scrollBy(0, -1); idle()
        assertEquals(25, search.results().adapter!!.itemCount)
        assertEquals("match 1", search.texts().first())
    }
}
