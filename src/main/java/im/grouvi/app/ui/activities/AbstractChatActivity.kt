package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.ChatViewModel

/**
 * A chat under the channel's title: its messages, newest at the bottom (or around the message with
 * the given serial, highlighted), and a field to send a text message.
 */
abstract class AbstractChatActivity : AbstractMessagesActivity() {
    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: MessagesAdapter

    override val messagesViewModel: AbstractMessagesViewModel get() = viewModel
    override val messagesAdapter: MessagesAdapter get() = adapter
    override val contentResourceId = R.layout.activity_chat

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        val channel = GsonFactory.gson.fromJson(intent.getStringExtra(keyChannel), Channel::class.java)
        val membership = intent.getStringExtra(keyMembership)?.let { GsonFactory.gson.fromJson(it, Membership::class.java) }
        viewModel.init(channel, membership, if (intent.hasExtra(keySerial)) intent.getLongExtra(keySerial, 0) else null)
        adapter = MessagesAdapter(viewModel, this)
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatBackground = ImageView(this).apply { setBackgroundColor(Color.parseColor(Preferences.chatBackground)) }
        contentWrapper?.addView(chatBackground, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setToolbarTitle(viewModel.channel.displayTitle)
        // A group's title opens the group's info.
        (viewModel.channel as? GroupChannel)?.let { group -> setTitleClickListener(android.view.View.OnClickListener { GroupInfoActivity.start(this, group, viewModel.membership) }) }
        hideKeyboardOnTouch(recyclerView)
        val input = findViewById<EditText>(R.id.message_input)
        findViewById<android.view.View>(R.id.send_button).setOnClickListener { viewModel.sendMessage(input.text.toString()) }

        viewModel.itemsLiveEvent.observe(this, Observer { position ->
            adapter.notifyDataSetChanged()
            position?.takeIf { it >= 0 }?.let {
                layoutManager.scrollToPositionWithOffset(it, recyclerView.height / 3)
                if (viewModel.jumpSerial != null) adapter.highlightPosition(it)
            }
        })
        viewModel.itemsInsertedLiveEvent.observe(this, Observer {
            it?.let { (position, count) -> adapter.notifyItemRangeInserted(position, count) }
        })
        viewModel.highlightLiveEvent.observe(this, Observer {
            it?.let { position ->
                layoutManager.scrollToPositionWithOffset(position, recyclerView.height / 3)
                adapter.highlightPosition(position)
            }
        })
        viewModel.sentLiveEvent.observe(this, Observer {
            input.setText("")
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.chat_search) return super.onOptionsItemSelected(item)
        SearchMessagesActivity.start(this, viewModel.channel, viewModel.membership)
        return true
    }

    override fun onScrolled(lastVisiblePosition: Int) {
        if (lastVisiblePosition >= adapter.itemCount - loadAhead) recyclerView.post { viewModel.loadNewer() }
    }

    companion object {
        const val keyMembership = "membership"
        const val keyChannel = "channel"
        const val keySerial = "serial"

        fun start(context: Context, membership: Membership? = null, channel: Channel? = null, message: Any? = null, serial: Long? = null) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                membership?.let { putExtra(keyMembership, it.toJsonString()) }
                channel?.let { putExtra(keyChannel, it.toJsonString()) }
                serial?.let { putExtra(keySerial, it) }
            })
        }
    }
}

class ChatActivity : AbstractChatActivity()
