package im.grouvi.app.viewmodels

import android.graphics.BitmapFactory

import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ConverterPool
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.MessageStatus
import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.SingleLiveEvent

import rx.Observable
import rx.Subscriber

import java.io.File
import java.util.UUID

/**
 * A chat's messages, a page at a time: the newest first, older ones as the list is scrolled up; or,
 * to show one message, the page around its serial, newer ones then as it is scrolled down.
 */
class ChatViewModel : AbstractMessagesViewModel() {
    lateinit var channel: Channel
    var membership: Membership? = null

    override var abstractChannel: Channel
        get() = channel
        set(value) {
            channel = value
        }

    private var loadingOlder = false
    private var loadingNewer = false
    private var allOlderLoaded = false
    var allNewerLoaded = true
        private set
    /** The message the last full load was for, to be highlighted. */
    var jumpSerial: Long? = null
        private set

    /** The whole list changed; the value is the row to show (and highlight when jumping), if any. */
    val itemsLiveEvent = SingleLiveEvent<Int?>()
    /** Rows were added: (position, count). */
    val itemsInsertedLiveEvent = SingleLiveEvent<Pair<Int, Int>>()
    val highlightLiveEvent = SingleLiveEvent<Int>()
    val sentLiveEvent = SingleLiveEvent<Unit>()
    /** Sending media failed. */
    val errorLiveEvent = SingleLiveEvent<Throwable>()

    fun init(channel: Channel, membership: Membership?, serial: Long?) {
        if (inited) return
        inited = true
        super.init()
        this.channel = channel
        this.membership = membership
        load(serial)
    }

    /** Loads the newest page, or the page around serial. */
    private fun load(serial: Long?) {
        subscriptions.clear()
        loadingOlder = true
        jumpSerial = serial
        ApiClient.service.getMessages(channel.id, null, serial?.let { it - pageLimit / 2 }, pageLimit)
                .subscribeAsync(object : ViewModelApiSubscriber<List<Message>>() {
                    override fun onSuccess(result: List<Message>) {
                        items.clear()
                        items.addAll(itemsFromMessages(result))
                        allNewerLoaded = serial == null || result.size < pageLimit
                        allOlderLoaded = serial == null && result.size < pageLimit
                        val position = serial?.let { s -> items.indexOfFirst { it.message.serial == s }.takeIf { it >= 0 } }
                        itemsLiveEvent.value = position ?: items.size - 1
                    }

                    override fun onFinish() {
                        loadingOlder = false
                    }
                }).let { subscriptions.add(it) }
    }

    override fun loadMore() {
        if (loadingOlder || allOlderLoaded || items.isEmpty()) return
        loadingOlder = true
        ApiClient.service.getMessages(channel.id, items.first().message.serial, null, pageLimit)
                .subscribeAsync(object : ViewModelApiSubscriber<List<Message>>() {
                    override fun onSuccess(result: List<Message>) {
                        allOlderLoaded = result.size < pageLimit
                        items.addAll(0, itemsFromMessages(result))
                        itemsInsertedLiveEvent.value = 0 to result.size
                    }

                    override fun onFinish() {
                        loadingOlder = false
                    }
                }).let { subscriptions.add(it) }
    }

    fun loadNewer() {
        if (loadingNewer || allNewerLoaded || items.isEmpty()) return
        loadingNewer = true
        ApiClient.service.getMessages(channel.id, null, items.last().message.serial, pageLimit)
                .subscribeAsync(object : ViewModelApiSubscriber<List<Message>>() {
                    override fun onSuccess(result: List<Message>) {
                        allNewerLoaded = result.size < pageLimit
                        items.addAll(itemsFromMessages(result))
                        itemsInsertedLiveEvent.value = items.size - result.size to result.size
                    }

                    override fun onFinish() {
                        loadingNewer = false
                    }
                }).let { subscriptions.add(it) }
    }

    /** Shows the message with this serial, highlighted: in the list if it is loaded, else with the page around it. */
    fun jumpTo(serial: Long) {
        val position = items.indexOfFirst { it.message.serial == serial }
        if (position >= 0) highlightLiveEvent.value = position else load(serial)
    }

    override fun onReplyClick(message: ContentMessage) {
        message.reply?.let { jumpTo(it.serial) }
    }

    /** Sends the text; the message the server stores joins the end of the list (the newest page, if it is not loaded). */
    fun sendMessage(text: String) {
        if (text.isBlank()) return
        performInLoggedInState {
            ApiClient.service.sendMessage(channel.id, text.trim()).subscribeAsync(object : ViewModelApiSubscriber<Message>() {
                override fun onSuccess(result: Message) {
                    sentLiveEvent.call()
                    if (allNewerLoaded) {
                        items.add(ChatItem(result))
                        itemsInsertedLiveEvent.value = items.size - 1 to 1
                    } else load(null)
                }
            }).let { subscriptions.add(it) }
        }
    }

    /**
     * Sends the photos and videos (with the text, if any) as one message: it shows at once, uploading,
     * with each file's progress in its bubble (a video is converted first, its first frame uploaded as
     * its picture); once all are stored the server's message takes its place, or it shows as failed.
     */
    fun sendMedia(entries: List<MediaEntry>, text: String) {
        if (entries.isEmpty()) return
        performInLoggedInState {
            val attachments = entries.map { entry ->
                val path = entry.path!!
                val name = UUID.randomUUID().toString() + "." + path.substringAfterLast('.', "jpg").lowercase()
                (if (entry.isVideo) VideoAttachment() else ImageAttachment()).apply {
                    mediaUrl = ApiClient.baseUrl + "files/" + name
                    thumbUrl = mediaUrl
                    originalMediaPath = path
                    isMediaUploaded = false
                    BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }.let {
                        width = it.outWidth.toFloat(); height = it.outHeight.toFloat()
                    }
                }
            }
            send(attachments, text, Observable.from(attachments).concatMap { upload(it) }.toList().map { attachments })
        }
    }

    /** Shares the group in the chat; the newest page then shows it. */
    fun sendGroup(group: GroupChannel) = performInLoggedInState {
        ApiClient.service.shareToChannels(hashMapOf("group_id" to group.id, "channel_ids" to listOf(channel.id))).map { Unit }
            .subscribeAsync(object : ViewModelApiSubscriber<Unit>() {
                override fun onSuccess(result: Unit) {}
                override fun onFinish() = load(null)
            }).let { subscriptions.add(it) }
    }

    /** The file in the place it is sent from (an image copied, a video converted), then uploaded; a video's picture first. */
    private fun upload(attachment: MediaAttachment): Observable<String> {
        val name = attachment.mediaUrl!!.substringAfterLast('/')
        val original = attachment.originalMediaPath!!
        return if (attachment.isVideo) {
            val poster = MediaHelper.mediaCacheFolderPath + name.substringBeforeLast('.') + ".jpg"
            ConverterPool.convert(original, attachment.mediaPath).ignoreElements().cast(String::class.java)
                .concatWith(Observable.fromCallable {
                    val frame = MediaHelper.videoFrame(attachment.mediaPath)
                        ?: android.graphics.Bitmap.createBitmap(Math.max(attachment.width.toInt(), 1), Math.max(attachment.height.toInt(), 1), android.graphics.Bitmap.Config.RGB_565)
                    MediaHelper.saveBitmapToFile(frame, poster, 80)
                    poster
                })
                .concatMap { UploaderPool.upload(it, name.substringBeforeLast('.') + ".jpg") }
                .doOnNext { attachment.thumbUrl = it }
                .concatWith(UploaderPool.upload(attachment.mediaPath, name))
        } else Observable.fromCallable { File(original).copyTo(File(attachment.mediaPath), true).path }
            .concatMap { UploaderPool.upload(it, name) }
    }

    private var localIds = 0L

    /** Shows the message as uploading, then sends it once prepared has readied its attachments. */
    private fun send(attachments: List<MediaAttachment>, text: String, prepared: Observable<List<MediaAttachment>>) {
        val message = ContentMessage().apply {
            serverId = --localIds
            channelId = channel.id
            user = AppSession.getUser()
            this.text = text.trim().takeIf { it.isNotEmpty() }
            this.attachments = attachments
            status = MessageStatus.UPLOADING
        }
        val item = ChatItem(message)
        items.add(item)
        itemsInsertedLiveEvent.value = items.size - 1 to 1
        sentLiveEvent.call()
        prepared.concatMap { ApiClient.service.sendMediaMessage(channel.id, hashMapOf("text" to text.trim(), "attachments" to it)) }
            .subscribeAsync(object : Subscriber<Message>() {
                override fun onNext(result: Message) = replace(item, ChatItem(result))
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    message.status = MessageStatus.ERROR
                    replace(item, ChatItem(message))
                    errorLiveEvent.value = e
                }
            }).let { subscriptions.add(it) }
    }

    private fun replace(old: ChatItem, new: ChatItem) {
        val position = items.indexOf(old).takeIf { it >= 0 } ?: return
        items[position] = new
        itemsLiveEvent.value = -1
    }

    companion object {
        const val pageLimit = 20
    }
}
