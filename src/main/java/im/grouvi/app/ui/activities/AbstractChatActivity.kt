/*
 * Runs one chat screen on top of ChatViewModel. The intent carries the channel, an optional
 * membership and an optional serial, which onPreCreate hands to the view model before the base
 * class sets up. The view model answers through live events that redraw, insert, highlight or
 * clear the input. Picked media wait in attached until the send button posts them with the input
 * text. Contacts and web images come back through onActivityResult.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.fragments.MediaPickerFragment
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.ChatViewModel

/**
 * A chat under the channel's title: its messages, newest at the bottom (or around the message with
 * the given serial, highlighted), and a field to send a text message. The attach button opens the
 * media picker: what it picks is attached to the next message, or sent at once.
 */
abstract class AbstractChatActivity : AbstractMessagesActivity(), MediaPickerFragment.ChatListener, MediaPickerFragment.PhotoListener {
    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: MessagesAdapter
    /**
     * Media picked but not yet sent; it is emptied right after each send, whether text or media.
     */
    private var attached: List<MediaEntry> = listOf()

    override val messagesViewModel: AbstractMessagesViewModel get() = viewModel
    override val messagesAdapter: MessagesAdapter get() = adapter
    override val contentResourceId = R.layout.activity_chat

    override fun onPreCreate() {
        // viewModel and adapter are set before super.onPreCreate(), so messagesViewModel and
        // messagesAdapter already return them if the base class reads them there.
        viewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        val channel = GsonFactory.gson.fromJson(intent.getStringExtra(keyChannel), Channel::class.java)
        val membership = intent.getStringExtra(keyMembership)?.let { GsonFactory.gson.fromJson(it, Membership::class.java) }
        // The serial is passed only when the extra exists, so a missing serial becomes null rather
        // than getLongExtra's default of 0.
        viewModel.init(channel, membership, if (intent.hasExtra(keySerial)) intent.getLongExtra(keySerial, 0) else null)
        adapter = MessagesAdapter(viewModel, this)
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        // Index 0 puts the background behind the wrapper's other children, and with no wrapper it
        // is not added.
        chatBackground = ImageView(this).apply { setBackgroundColor(Color.parseColor(Preferences.chatBackground)) }
        contentWrapper?.addView(chatBackground, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setToolbarTitle(viewModel.channel.displayTitle)
        // A group's title opens the group's info.
        (viewModel.channel as? GroupChannel)?.let { group -> setTitleClickListener(android.view.View.OnClickListener { GroupInfoActivity.start(this, group, viewModel.membership) }) }
        hideKeyboardOnTouch(recyclerView)
        val input = findViewById<EditText>(R.id.message_input)
        findViewById<android.view.View>(R.id.send_button).setOnClickListener {
            // With nothing attached, the input goes out as a text message; otherwise it becomes
            // the caption of the media. The input is cleared only when sentLiveEvent fires.
            if (attached.isEmpty()) viewModel.sendMessage(input.text.toString()) else viewModel.sendMedia(attached, input.text.toString())
            setAttached(listOf())
        }
        findViewById<View>(R.id.attach_button).setOnClickListener { openMediaPicker() }
        viewModel.errorLiveEvent.observe(this, Observer { Toast.makeText(this, R.string.chat_upload_failed, Toast.LENGTH_LONG).show() })

        viewModel.itemsLiveEvent.observe(this, Observer { position ->
            adapter.notifyDataSetChanged()
            // A null or negative position only redraws. Otherwise the row is scrolled to a third
            // of the list's height, for example 300 px in a 900 px list, and is highlighted only
            // when the chat was opened at a serial.
            position?.takeIf { it >= 0 }?.let {
                layoutManager.scrollToPositionWithOffset(it, recyclerView.height / 3)
                if (viewModel.jumpSerial != null) adapter.highlightPosition(it)
            }
        })
        viewModel.itemsInsertedLiveEvent.observe(this, Observer {
            // The event carries a position and a count; for example, (0, 20) means twenty rows
            // were inserted from position 0.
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
        // Only the search item is handled here; every other item goes to the base class.
        if (item.itemId != R.id.chat_search) return super.onOptionsItemSelected(item)
        SearchMessagesActivity.start(this, viewModel.channel, viewModel.membership)
        return true
    }


    /**
     * The tag media_picker is what picker() looks up. The payment button is offered only in direct
     * chats, and at most MEDIA_UPLOAD_LIMIT items can be picked.
     */
    private fun openMediaPicker() = MediaPickerFragment().apply {
        arguments = Bundle().apply {
            putInt("picker_fragment_mode", MediaPickerFragment.MODE_CHAT_ATTACH)
            putLong("channel_id", viewModel.channel.id)
            putBoolean("show_payment_attach_button", viewModel.channel is DirectChannel)
            putBoolean("show_group_share_button", true)
            putInt("max_selectable_items", Constants.MEDIA_UPLOAD_LIMIT)
            putBoolean("select_mode_multiples", true)
        }
    }.show(supportFragmentManager, "media_picker")

    private fun setAttached(entries: List<MediaEntry>) {
        attached = entries
        findViewById<TextView>(R.id.attached_text).apply {
            // The label shows the count, for example 3 for three entries, and is hidden when the
            // list is empty.
            text = getString(R.string.chat_attached_n, entries.size)
            visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onMediasSelect(entries: List<MediaEntry>, sendImmediately: Boolean) {
        // Media sent at once goes out without a caption and leaves attached as it was.
        if (sendImmediately) viewModel.sendMedia(entries, "") else setAttached(entries)
    }

    /** A thumbnail was picked or unpicked in the picker: its buttons follow the selection. */
    override fun onMediaSelect(mediaPath: String) = picker()?.onChangeSelectedItems() ?: Unit

    override fun onMediaRemove() = picker()?.onChangeSelectedItems() ?: Unit

    /**
     * Returns null when no picker is showing, and then onMediaSelect and onMediaRemove do nothing.
     */
    private fun picker() = supportFragmentManager.findFragmentByTag("media_picker") as? MediaPickerFragment

    /** Shares one of the user's groups here. */
    override fun onGroupShareClick() {
        // The channel list is fetched asynchronously and tied to viewModel.subscriptions, and
        // personal groups are left out. The dialog's titles follow the order of groups, so the
        // tapped index i picks groups[i].
        ChannelsManager.get().subscribeAsync(viewModel.subscriptions) { channels ->
            val groups = channels.filterIsInstance<GroupChannel>().filter { it.privacy != Privacy.PERSONAL }
            AlertDialog.Builder(this).setItems(groups.map { it.displayTitle }.toTypedArray()) { _, i -> viewModel.sendGroup(groups[i]) }.show()
        }
    }

    /** A phone contact picked from the device's contacts is shared here. */
    override fun onContactShareClick() = startActivityForResult(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), requestContact)

    /** A picture found through the web image search is sent here as a photo. */
    override fun onGifClick() = startActivityForResult(Intent(this, WebImageSearchActivity::class.java).putExtra("media_path", webImagePath), requestWebImage)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // The projection's order fixes the columns read below: 0 is the display name and 1 is the
        // number. Only the first row is used, and use closes the cursor.
        if (requestCode == requestContact) data?.data?.let { contentResolver.query(it, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null) }?.use {
            if (it.moveToFirst()) viewModel.sendContact(it.getString(0), it.getString(1))
        }
        // The image is read from webImagePath, the same path that onGifClick gave the search
        // activity as media_path.
        if (requestCode == requestWebImage) viewModel.sendMedia(listOf(MediaEntry(MediaHelper.MediaType.IMAGE, webImagePath)), "")
    }

    override fun onPaymentAttach() {}

    override fun onScrolled(lastVisiblePosition: Int) {
        // When the last visible row is within loadAhead of the end, newer messages are requested.
        // With 100 rows, that is any position from 100 - loadAhead on. Posting runs the request
        // after the scroll callback returns.
        if (lastVisiblePosition >= adapter.itemCount - loadAhead) recyclerView.post { viewModel.loadNewer() }
    }

    companion object {
        const val keyMembership = "membership"
        const val keyChannel = "channel"
        const val keySerial = "serial"
        private const val requestContact = 21
        private const val requestWebImage = 22
        private val webImagePath get() = MediaHelper.mediaCacheFolderPath + "web_image.jpg"

        /**
         * Always starts ChatActivity. Membership and channel are stored as JSON and serial as a
         * long, each only when given.
         */
        fun start(context: Context, membership: Membership? = null, channel: Channel? = null, message: Any? = null, serial: Long? = null) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                membership?.let { putExtra(keyMembership, it.toJsonString()) }
                channel?.let { putExtra(keyChannel, it.toJsonString()) }
                serial?.let { putExtra(keySerial, it) }
            })
        }
    }
}

/**
 * The concrete activity that start launches.
 */
class ChatActivity : AbstractChatActivity()
