package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.ui.SingleLiveEvent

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

    companion object {
        const val pageLimit = 20
    }
}
