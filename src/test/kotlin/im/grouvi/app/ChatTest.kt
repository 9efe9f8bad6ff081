/*
 * Drives a group chat end to end against the in-process test server, which a small helper seeds
 * with an event line followed by messages from Ann. Each test opens ChatActivity from
 * MainActivity's recorded start intent, then reads the RecyclerView and its view model. It covers
 * the first page and a send, paging older messages on upward scroll, a jump to one serial,
 * attachment cards with their drawn texts and tap targets, and image loads that fail. Private view
 * fields are read by reflection, and idle() or waitFor let main-thread and background work finish
 * before each check.
 */
package im.grouvi.app

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.MediaViewActivity
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView
import im.grouvi.app.ui.extensions.SubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A chat that a tap in the Groups tab opens shows the server's messages, a page at a time, and sends one. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rx = ImmediateRx()
    private val server get() = TestApp.server

    /** A group whose first line is an event, then count - 1 messages from Ann. */
    private fun group(count: Int): Channel {
        // The next id is one past the largest stored channel id, or 1 when none exist; keys {3, 7}
        // give 8.
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "public"); addProperty("name", "Group $id") }
        // Ann's id is offset by the group id, so each group gets its own Ann user.
        val ann = JsonObject().apply { addProperty("id", 990000 + id); addProperty("full_name", "Ann Adams") }
        // The event is stored first, so it sits at adapter position 0. The loop below adds count -
        // 1 messages, and none when count is 1, because 2..1 is empty.
        server.addMessage(id, JsonObject().apply { addProperty("type", "event"); addProperty("text", "Ann joined") })
        for (i in 2..count) server.addMessage(id, JsonObject().apply { addProperty("text", "Message $i"); add("user", ann) })
        // The Channel is parsed from the stored JSON, so the app sees exactly what the server
        // holds.
        return GsonFactory.gson.fromJson(server.channels[id], Channel::class.java)
    }

    /**
     * MainActivity only records the start intent. nextStartedActivity takes that intent off its
     * queue to build the chat, so each call consumes one intent. A serial of null opens the chat
     * at its newest messages.
     */
    private fun open(channel: Channel, serial: Long? = null): Pair<ChatActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AbstractChatActivity.start(main, channel = channel, serial = serial)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.messages_recycler_view)
        idle()
        return chat to list
    }

    @Test
    fun showsTheMessagesAndSendsOne() {
        logInByPhone()
        val channel = group(4)
        val (chat, list) = open(channel)
        // group(4) yields the event plus 3 messages, so the event sits at row 0 and Ann's last
        // message at row 3.
        assertEquals(4, list.adapter!!.itemCount)
        assertTrue(list.getChildAt(0) is EventMessageView)
        assertTrue(list.getChildAt(3) is ChatMessageView)

        chat.findViewById<EditText>(R.id.message_input).setText("Hello")
        chat.findViewById<android.view.View>(R.id.send_button).performClick()
        // The send must reach the server, whose newest stored message now carries the typed text.
        assertEquals("Hello", server.messages[channel.id]!!.last()["text"].asString)
        // The sent line is appended to the list and the input is cleared.
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("", chat.findViewById<EditText>(R.id.message_input).text.toString())
    }

    @Test
    fun loadsOlderPagesAsTheListScrollsUp() {
        val (_, list) = open(group(45))
        // Of 45 lines only the newest 20 are loaded at first. Each trip to the top adds the next
        // older 20, and the last trip adds the remaining 5: 20, 40, 45.
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollToPosition(0); idle()
        // The one-pixel nudge scrolls upward while the list is already at its top.
        list.scrollBy(0, -1); idle()
        assertEquals(40, list.adapter!!.itemCount)
        list.scrollToPosition(0); list.scrollBy(0, -1); idle()
        assertEquals(45, list.adapter!!.itemCount)
    }

    @Test
    fun jumpingToASerialLoadsItsPageAndHighlightsIt() {
        // The chat opens at serial 12 in a 60-line group, so the page holding 12 loads rather than
        // the newest one.
        val (chat, list) = open(group(60), serial = 12)
        val items = chat.messagesViewModel.items
        // The newest message is not in the list, so this page is not the first page at the bottom.
        assertTrue(items.last().message.serial < 60)
        val row = list.findViewHolderForAdapterPosition(items.indexOfFirst { it.message.serial == 12L })!!.itemView
        // The row's private highlight flag is read by reflection.
        assertTrue(row.javaClass.getDeclaredField("highlight").apply { isAccessible = true }.getBoolean(row))
    }

    /**
     * Nested JsonObjects are added as objects and Numbers as numbers. Anything else is added
     * through toString, and a null value is stored as a JSON null.
     */
    private fun json(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (k, v) -> when (v) { is JsonObject -> add(k, v); is Number -> addProperty(k, v); else -> addProperty(k, v?.toString()) } }
    }

    /** Stores a message from Ann carrying the attachment, as the server stores a sent message. */
    private fun post(channelId: Long, attachment: JsonObject, text: String? = null) = server.addMessage(channelId, json("text" to text,
            "user" to json("id" to 770000 + channelId, "full_name" to "Ann Adams")).apply { add("attachments", JsonArray().apply { add(attachment) }) })

    /** Taps the row's first card, as a finger lifted on it. */
    private fun tapCard(row: View): Intent? {
        // Reads a private ChatMessageView field from this row by reflection.
        fun field(name: String) = ChatMessageView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(row)
        val card = (field("attachmentSubViews") as List<*>)[0] as SubView
        // The point lies half the content width in from the bubble's left edge, and three quarters
        // of the way down the first card below the row's top margin.
        val x = (field("bubbleX") as Int) + Theme.CONTENT_WIDTH / 2f
        val y = (field("topMargin") as Int) + card.y + card.height * 0.75f
        // DOWN then UP at one spot makes a tap, not a drag.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
        idle()
        // Returns null when the tap started no activity.
        return shadowOf(row.context as ChatActivity).nextStartedActivity
    }

    /**
     * Scrolling first binds the row, since findViewHolderForAdapterPosition returns null for a
     * position that has no bound holder.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position); idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Messages with cards of each kind draw their texts, and a tap on each opens what it shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsAttachmentCardsAndTheirTapsOpenTheirTargets() {
        // shared holds its event plus "Message 2", which becomes the forwarded message. channel
        // holds only its event, so the ten posts below take positions 1 to 10.
        val shared = group(2)
        val channel = group(1)
        val id = channel.id
        val image = "${server.url}files/$id-link.png"
        // The served PNG backs both the video's preview and the gif link.
        server.files["$id-link.png"] = MediaTest.png(60)
        val article = server.addPost(json("title" to "Big news"))
        val forwarded = server.messages[shared.id]!!.last()
        // deepCopy leaves the shared group's stored JSON untouched while this card alone gets
        // members_count 3.
        post(id, server.channels[shared.id]!!.deepCopy().apply { addProperty("members_count", 3) }.let { json("type" to "group", "group" to it) })
        post(id, json("type" to "user", "user" to json("id" to 660000 + id, "full_name" to "Bob Brown")))
        post(id, json("type" to "message", "group" to server.channels[shared.id], "message" to forwarded))
        post(id, json("type" to "contact", "name" to "Carl", "phone" to "+15551234"))
        // The message text repeats the link's URL.
        post(id, json("type" to "link", "subtype" to "website", "url" to "http://example.com/a", "site_name" to "Example", "title" to "A page", "description" to "About it"), "http://example.com/a")
        // duration 75 seconds is expected to read "1:15" on the card.
        post(id, json("type" to "link", "subtype" to "video", "url" to "http://example.com/v", "image_url" to image, "title" to "A film", "duration" to 75))
        post(id, json("type" to "link", "subtype" to "gif", "url" to image, "width" to 60, "height" to 30))
        post(id, json("type" to "article", "post_serial" to article["serial"].asLong, "title" to "Big news", "site_name" to "Posts"))
        post(id, json("type" to "payment_request", "amount" to 12.5, "currency" to "USD"))
        post(id, json("type" to "payment", "amount" to 3, "currency" to "EUR"))
        val (chat, list) = open(channel)
        val items = chat.messagesViewModel.items
        // 11 items: the event plus ten posts.
        assertEquals(11, items.size)
        // Each card's layouts are cached under its attachment's hashCode. The texts that exist are
        // collected in a fixed order: site name, title, subtitle, sent status, button, duration.
        fun texts(i: Int) = (items[i].cache as ContentMessageCache).let { c -> (items[i].message as ContentMessage).attachments[0].let { c.getAttachmentCache(it.hashCode())!! } }
                .let { listOf(it.siteNameLayout, it.titleLayout, it.subTitleLayout, it.statusSentLayout, it.buttonLayout, it.videoLinkDurationLayout).mapNotNull { l -> l?.text?.toString() } }
        // The gif at position 7 draws no texts, so it is not listed here.
        assertEquals(listOf("Group ${shared.id}", "3 members"), texts(1))
        assertEquals("Bob Brown", texts(2)[0])
        assertEquals(listOf("Group ${shared.id}", "Message 2"), texts(3))
        assertEquals(listOf("Carl", "+15551234"), texts(4))
        assertEquals(listOf("Example", "A page"), texts(5))
        assertEquals(listOf("A film", "1:15"), texts(6))
        assertEquals(listOf("Posts", "Big news", "Read more"), texts(8))
        assertEquals(listOf("Pay 12.50 USD"), texts(9))
        // The integer amount 3 is shown with two decimals.
        assertEquals(listOf("3.00 EUR", "Sent"), texts(10))
        (1..10).forEach { assertTrue(((row(list, it) as ChatMessageView).let { r -> ChatMessageView::class.java.getDeclaredField("attachmentSubViews")
                .apply { isAccessible = true }.get(r) as List<*> }[0] as SubView).height > 0) }

        // The group card opens a chat whose channel extra is JSON carrying the shared group's id.
        assertTrue(tapCard(row(list, 1))!!.getStringExtra(AbstractChatActivity.keyChannel)!!.contains("\"id\":${shared.id}"))
        assertEquals(ProfileActivity::class.java.name, tapCard(row(list, 2))!!.component!!.className)
        assertEquals(forwarded["serial"].asLong, tapCard(row(list, 3))!!.getLongExtra(AbstractChatActivity.keySerial, 0))
        // The contact card opens the dialer with its phone number.
        assertEquals("+15551234", tapCard(row(list, 4))!!.let { assertEquals(Intent.ACTION_DIAL, it.action); it.data!!.schemeSpecificPart })
        assertEquals("http://example.com/a", tapCard(row(list, 5))!!.dataString)
        assertEquals("http://example.com/v", tapCard(row(list, 6))!!.dataString)
        val gif = row(list, 7)
        // The gif opens full screen only once its image has loaded, so the tap is repeated until
        // it does.
        waitFor { tapCard(gif)?.component?.className == MediaViewActivity::class.java.name }
        assertEquals(PostActivity::class.java.name, tapCard(row(list, 8))!!.component!!.className)
        // A tap on the payment request card starts no activity.
        assertNull(tapCard(row(list, 9)))
    }

    /** A linked picture that could not be loaded (here: gone from the server) ignores taps; one that loads opens full screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aLinkedPictureThatFailedToLoadIgnoresTaps() {
        val channel = group(1)
        // Only the "ok" file is served, so loading "gone" fails.
        server.files["${channel.id}-ok.png"] = MediaTest.png(40)
        listOf("gone", "ok").forEach { post(channel.id, json("type" to "link", "subtype" to "image", "url" to "${server.url}files/${channel.id}-$it.png")) }
        val (_, list) = open(channel)
        // The failing row is bound before the wait, so its load fails while the loop runs.
        val gone = row(list, 1)
        waitFor { tapCard(row(list, 2))?.component?.className == MediaViewActivity::class.java.name }
        assertNull(tapCard(gone))
    }

    /** A photo whose thumbnail fails is not asked for again and again: its request stays the one that failed. */
    @Test
    fun aFailedThumbnailIsNotRequestedAgain() {
        // The preference is set before the chat opens, so the row is built under it.
        Preferences.isAutoDownloadImagesAlways = false
        val channel = group(1)
        // Neither the media file nor the thumb file is stored on the server, so both loads fail.
        post(channel.id, json("type" to "image", "media_url" to "${server.url}files/${channel.id}-p.png", "thumb_url" to "${server.url}files/${channel.id}-t.png"))
        val (_, list) = open(channel)
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // The first holder of the row's components view keeps its current image request in the
        // imageRequest field.
        val holder = (field(field(row(list, 1), "componentsSubView"), "holders") as List<*>)[0]!!
        val request = field(holder, "imageRequest")
        // About a second of sleeping and idling, which gives any retry the chance to replace the
        // request.
        repeat(100) { Thread.sleep(10); idle() }
        // The very same request object still sits there, so no new request was made.
        assertSame(request, field(holder, "imageRequest"))
    }
}
