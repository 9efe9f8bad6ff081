package im.grouvi.app.entity

import android.view.View

import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView

/** One row of a chat: a message and what is measured once for drawing it. */
class ChatItem(val message: Message) {
    val cache: MessageCache by lazy { if (message is ContentMessage) ContentMessageCache(message) else EventMessageCache(message) }

    fun bindView(view: View, isHighlight: Boolean, isSmallMargin: Boolean, userInfoHidden: Boolean,
                 messageListener: Listener, viewListener: ViewListener) {
        if (view is ChatMessageView) view.bind(this, isHighlight, isSmallMargin, userInfoHidden, messageListener, viewListener)
        else if (view is EventMessageView) view.bind(cache, isHighlight, isSmallMargin)
    }

    /** What taps on the parts of a message ask for (the messages' view model). */
    interface Listener {
        fun onClickAttachment(attachment: Attachment?)
        fun onArticleAttachmentClick(message: ContentMessage)
        fun onPaymentButtonClick(message: ContentMessage)
        fun openInlineVideo(message: ContentMessage)
        fun openExternalLink(url: String, title: String?)
        fun showImage(message: ContentMessage, attachment: MediaAttachment)
        fun showVideo(message: ContentMessage, attachment: MediaAttachment)
        /** The quoted message of a reply. */
        fun onReplyClick(message: ContentMessage)
    }

    /** What taps on a row ask of the screen. */
    interface ViewListener {
        fun onUserClick(user: User)
    }
}
