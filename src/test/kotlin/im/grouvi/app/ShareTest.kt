/*
 * Exercises the share screen and the post screen under Robolectric against the API server that
 * TestApp starts, checking both what the screens show and what the server stored. Each test logs
 * in, then creates groups through ApiClient's service and syncs them. It opens screens by
 * replaying the intent that the previous activity started. It then reads the outcome from
 * server.messages, where sharing appends one message per chosen chat carrying a group or article
 * attachment.
 */
package im.grouvi.app

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonParser
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ShareActivity
import im.grouvi.app.ui.fragments.PostsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Share a group, and a post's forward and views, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val rx = ImmediateRx()
    /**
     * Read through a getter on each use; the server is started lazily by TestApp, and its URL is
     * the one the app was pointed at in onCreate.
     */
    private val server get() = TestApp.server

    /** The session user's new groups, synced into the app as after a login. */
    private fun groups(vararg names: String): List<GroupChannel> =
        names.map { ApiClient.service.createGroup(hashMapOf("name" to it)).toBlocking().first().channel as GroupChannel }
            .also { LoginHelper.syncDataObservable().toBlocking().subscribe() }

    /** The share screen for the group, opened as the group info screen's share link does. */
    private fun share(group: GroupChannel): ShareActivity {
        // MainActivity only serves as the launching context; the intent that ShareActivity.start
        // records on its shadow is fed to a new ShareActivity, so the group arrives through the
        // intent's extras.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShareActivity.start(main, group)
        return Robolectric.buildActivity(ShareActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().also { idle() }
    }

    /** The list's row that the test picks, scrolled to. */
    private fun ShareActivity.row(pick: (View) -> Boolean): View {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // RecyclerView binds only rows near the viewport, so each position is scrolled to before
        // its holder is asked for; findViewHolderForAdapterPosition gives null for unbound rows,
        // and firstNotNullOf throws if no row matches, failing the test.
        return (0 until list.adapter!!.itemCount).firstNotNullOf { i ->
            list.scrollToPosition(i)
            idle()
            list.findViewHolderForAdapterPosition(i)?.itemView?.takeIf(pick)
        }
    }

    /**
     * Matches a row by the text of one of its views; the forward test passes R.id.title because
     * that screen shows chat names there.
     */
    private fun ShareActivity.row(title: String, id: Int = R.id.membership_view_holder_name) =
        row { it.findViewById<TextView>(id)?.text?.toString() == title }

    /**
     * The strip of chosen chats; its item count is how many are selected.
     */
    private val ShareActivity.strip get() = findViewById<RecyclerView>(R.id.selected_recycler_view)

    @Test
    fun sharesAGroupToTwoChatsAsAGroupCard() {
        logInByPhone()
        // Three new groups owned by the session user; the first is the one shared, the other two
        // are the targets.
        val (shared, a, b) = groups("Shared", "Chat A", "Chat B")
        val screen = share(shared)
        listOf(a, b).forEach { screen.row(it.name).performClick() }
        idle()
        assertEquals(2, screen.strip.adapter!!.itemCount)
        screen.findViewById<View>(R.id.share_other_apps).performClick()
        // The other-apps button starts a chooser, whose EXTRA_INTENT carries the inner intent
        // holding the share text.
        assertEquals("Join the group \"Shared\" on ${screen.getString(R.string.app_name)}: ${shared.getDeeplinkUrl()}",
            shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Sending posts to messages/share, which appends one message per chosen chat, so each
        // chat's last message holds the group card.
        screen.findViewById<View>(R.id.right_button).performClick()
        listOf(a, b).forEach {
            val card = server.messages[it.id]!!.last()["attachments"].asJsonArray[0].asJsonObject
            assertEquals("group" to shared.id, card["type"].asString to card["group"].asJsonObject["id"].asLong)
        }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun atMostFiveChatsAndTheStripUnselects() {
        logInByPhone()
        val made = groups("G1", "G2", "G3", "G4", "G5", "G6")
        val screen = share(made[0])
        screen.row { it is TextView }.performClick()
        // Six picks, G1 (the shared group itself) to G6: the sixth is refused with the
        // share_max_chats toast and the strip stays at 5.
        made.forEach { screen.row(it.name).performClick() }
        assertEquals(screen.getString(R.string.share_max_chats), ShadowToast.getTextOfLatestToast())
        assertEquals(5, screen.strip.adapter!!.itemCount)
        idle()
        // The strip lists picks in order, so its first item is G1; clicking it removes it and
        // unchecks G1's row.
        screen.strip.getChildAt(0).findViewById<View>(R.id.selected_user_image_container).performClick()
        idle()
        assertEquals(4, screen.strip.adapter!!.itemCount)
        assertEquals(false, screen.row("G1").findViewById<CheckBox>(R.id.membership_view_holder_checkbox).isChecked)
    }

    @Test
    fun openingAPostCountsAViewAndForwardSendsItToAChat() {
        logInByPhone()
        val (readers) = groups("Readers")
        // addPost numbers the post with the same id and serial; the server lists posts newest
        // first, so this post is at position 0.
        val stored = server.addPost(JsonParser.parseString("""{"title": "Forwarded", "image_url": "${server.url}files/f.jpg"}""").asJsonObject)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = main.supportFragmentManager.fragments.first { it is PostsFragment }.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.post_wrapper).performClick()
        val post = Robolectric.buildActivity(PostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(1, ApiClient.service.getPostBySerial(stored["serial"].asLong).toBlocking().first().viewsCount)

        post.findViewById<View>(R.id.more_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        val screen = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(post).nextStartedActivity).setup().get()
        idle()
        screen.row("Readers", R.id.title).performClick()
        screen.findViewById<View>(R.id.right_button).performClick()
        val card = server.messages[readers.id]!!.last()["attachments"].asJsonArray[0].asJsonObject
        // The server builds the article URL from its own URL and the post id; stored["id"] prints
        // as digits, e.g. "posts/1".
        assertEquals("article" to "${server.url}posts/${stored["id"]}", card["type"].asString to card["url"].asString)
    }
}
