package im.grouvi.app

import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.google.gson.JsonObject
import im.grouvi.app.entity.Channel
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: a chat opened as a tap in the Groups tab opens it shows the server's messages, a page at a time, and sends one. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rx = ImmediateRx()
    private val server get() = TestApp.server

    /** A group whose first line is an event, then count - 1 messages from Ann. */
    private fun group(count: Int): Channel {
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "public"); addProperty("name", "Group $id") }
        val ann = JsonObject().apply { addProperty("id", 990000 + id); addProperty("full_name", "Ann Adams") }
        server.addMessage(id, JsonObject().apply { addProperty("type", "event"); addProperty("text", "Ann joined") })
        for (i in 2..count) server.addMessage(id, JsonObject().apply { addProperty("text", "Message $i"); add("user", ann) })
        return GsonFactory.gson.fromJson(server.channels[id], Channel::class.java)
    }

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
        assertEquals(4, list.adapter!!.itemCount)
        assertTrue(list.getChildAt(0) is EventMessageView)
        assertTrue(list.getChildAt(3) is ChatMessageView)

        chat.findViewById<EditText>(R.id.message_input).setText("Hello")
        chat.findViewById<android.view.View>(R.id.send_button).performClick()
        assertEquals("Hello", server.messages[channel.id]!!.last()["text"].asString)
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("", chat.findViewById<EditText>(R.id.message_input).text.toString())
    }

    @Test
    fun loadsOlderPagesAsTheListScrollsUp() {
        val (_, list) = open(group(45))
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollToPosition(0); idle()
        list.scrollBy(0, -1); idle()
        assertEquals(40, list.adapter!!.itemCount)
        list.scrollToPosition(0); list.scrollBy(0, -1); idle()
        assertEquals(45, list.adapter!!.itemCount)
    }

    @Test
    fun jumpingToASerialLoadsItsPageAndHighlightsIt() {
        val (chat, list) = open(group(60), serial = 12)
        val items = chat.messagesViewModel.items
        assertTrue(items.last().message.serial < 60)
        val row = list.findViewHolderForAdapterPosition(items.indexOfFirst { it.message.serial == 12L })!!.itemView
        assertTrue(row.javaClass.getDeclaredField("highlight").apply { isAccessible = true }.getBoolean(row))
    }
}
