package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.ui.SingleLiveEvent

/**
 * A list of a channel's messages as chat rows, oldest first; taps on the rows come here and go on
 * to the screen as live events.
 */
abstract class AbstractMessagesViewModel : BaseViewModel(), ChatItem.Listener {
    val items = ArrayList<ChatItem>()
    abstract var abstractChannel: Channel

    /** A direct chat shows no avatars or names. */
    val userInfoHidden: Boolean get() = abstractChannel is DirectChannel

    val openLinkLiveEvent = SingleLiveEvent<String>()
    val showMediaLiveEvent = SingleLiveEvent<MediaViewParams>()
    val attachmentClickLiveEvent = SingleLiveEvent<Attachment>()
    val openPostLiveEvent = SingleLiveEvent<Post>()

    open fun init() {}

    /** Loads the page of older messages. */
    abstract fun loadMore()

    fun itemsFromMessages(messages: List<Message>): List<ChatItem> = messages.map { ChatItem(it) }

    /** A linked picture, once downloaded, opens full screen; anything else goes to the screen to open. */
    override fun onClickAttachment(attachment: Attachment?) {
        if (attachment is ImagePreviewAttachment) items.map { it.message }.filterIsInstance<ContentMessage>().firstOrNull { attachment in it.attachments }
                ?.let { showMediaLiveEvent.value = MediaViewParams(it, listOf(attachment), false, 0) }
        else attachment?.let { attachmentClickLiveEvent.value = it }
    }

    /** Opens the article's post, read from the server by its serial. */
    override fun onArticleAttachmentClick(message: ContentMessage) {
        message.attachments.filterIsInstance<ArticleAttachment>().firstOrNull()?.let { article ->
            ApiClient.service.getPostBySerial(article.postSerial).subscribeAsync(object : ViewModelApiSubscriber<Post>() {
                override fun onSuccess(result: Post) {
                    openPostLiveEvent.value = result
                }
            }).let { subscriptions.add(it) }
        }
    }

    override fun onPaymentButtonClick(message: ContentMessage) {}

    /** Plays the linked video where videos play: at its address. */
    override fun openInlineVideo(message: ContentMessage) {
        message.attachments.filterIsInstance<VideoPreviewAttachment>().firstOrNull()?.url?.let { openLinkLiveEvent.value = it }
    }

    override fun openExternalLink(url: String, title: String?) {
        openLinkLiveEvent.value = url
    }

    override fun showImage(message: ContentMessage, attachment: MediaAttachment) {
        showMediaLiveEvent.value = MediaViewParams(message, null, false, message.mediaAttachments().indexOf(attachment))
    }

    override fun showVideo(message: ContentMessage, attachment: MediaAttachment) = showImage(message, attachment)

    override fun onReplyClick(message: ContentMessage) {}
}
