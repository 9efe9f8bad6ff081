/*
 * Subclasses supply the view model, adapter and layout, and onCreate wires the list to them. It
 * also turns the view model's one-shot events into navigation: links open in a browser view, and
 * posts, media, chats, the dialer and profiles open their screens. Older messages are loaded only
 * from scroll events. Every scroll also reports the last visible row to onScrolled, which
 * subclasses may override.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager

import im.grouvi.app.R
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.User
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.MessageAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.BaseViewModel

/**
 * A screen listing messages (R.id.messages_recycler_view in its layout), scrolled to the end;
 * scrolling near the top loads older ones. Taps on the messages open what they show.
 */
abstract class AbstractMessagesActivity : ToolbarActivity(), ChatItem.ViewListener {
    abstract val messagesViewModel: AbstractMessagesViewModel
    abstract val messagesAdapter: MessagesAdapter
    abstract val contentResourceId: Int

    /**
     * This is a getter, not an initializer. An initializer would read contentResourceId while the
     * base class is being built, and a subclass property that backs it may not be set yet at that
     * point.
     */
    override val layoutResourceId: Int get() = contentResourceId

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var layoutManager: LinearLayoutManager

    override fun getBaseViewModel(): BaseViewModel? = messagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerView = findViewById(R.id.messages_recycler_view)
        // stackFromEnd starts the list at its last item, so the newest messages show first and the
        // list fills from the bottom.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.layoutManager = layoutManager
        // Stable ids must be turned on before the adapter is attached, because RecyclerView
        // refuses the change once the adapter has observers.
        messagesAdapter.setHasStableIds(true)
        recyclerView.adapter = messagesAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Older messages are asked for when the scroll is upward or still (dy <= 0) and one of
            // the first loadAhead rows shows. With loadAhead 5, a first visible position of 3
            // triggers it and 7 does not, and NO_POSITION (-1) never does.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Posted: the list may not change while it reports a scroll.
                if (dy <= 0 && layoutManager.findFirstVisibleItemPosition() in 0 until loadAhead) recyclerView.post { messagesViewModel.loadMore() }
                onScrolled(layoutManager.findLastVisibleItemPosition())
            }
        })

        // Each of these observers ignores a null event value.
        messagesViewModel.openLinkLiveEvent.observe(this, Observer { url ->
            url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        })
        messagesViewModel.openPostLiveEvent.observe(this, Observer { post -> post?.let { PostActivity.start(this, it) } })
        messagesViewModel.showMediaLiveEvent.observe(this, Observer { params ->
            params?.let { MediaViewActivity.start(this, it) }
        })
        // Message and group attachments open the chat; a message attachment also passes the
        // message's serial. Contacts open the dialer and users open their profile, and any other
        // attachment type does nothing.
        messagesViewModel.attachmentClickLiveEvent.observe(this, Observer {
            when (it) {
                is MessageAttachment -> AbstractChatActivity.start(this, channel = it.group, serial = it.message?.serial)
                is GroupAttachment -> AbstractChatActivity.start(this, channel = it.group)
                is ContactAttachment -> LinkClickHelper.openDialActivity(it.phone)
                is UserAttachment -> onUserClick(it.user)
            }
        })
    }

    /** The last row shown, after a scroll. */
    protected open fun onScrolled(lastVisiblePosition: Int) {}

    override fun onUserClick(user: User) = ProfileActivity.start(this, userId = user.id)

    /** Touching the view hides the keyboard. */
    protected fun hideKeyboardOnTouch(view: View) {
        // The listener returns false, so the touch is not consumed and the view still handles it
        // itself.
        view.setOnTouchListener { v, _ ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
            false
        }
    }

    companion object {
        /**
         * The number of top rows within which the first visible row triggers a request for older
         * messages.
         */
        const val loadAhead = 5
    }
}
