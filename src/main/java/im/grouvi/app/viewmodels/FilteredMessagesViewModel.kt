package im.grouvi.app.viewmodels

import im.grouvi.app.entity.Message
import im.grouvi.app.ui.SingleLiveEvent

/** Messages picked out of a chat (e.g. search results); a tap on one asks to show it in the chat. */
abstract class FilteredMessagesViewModel : AbstractMessagesViewModel() {
    val messageClickLiveEvent = SingleLiveEvent<Message>()

    fun onMessageClick(position: Int) {
        items.getOrNull(position)?.let { messageClickLiveEvent.value = it.message }
    }
}
