package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.SingleLiveEvent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * A chat list of the main tabs: the stored rows that the subclass accepts, the app's mandatory group
 * first (definedItems), then pinned chats, then the rest, newest first. Each list is synced with the
 * server when the tab opens and after each action of the item menu.
 */
abstract class AbstractChannelItemsViewModel : BaseViewModel() {
    enum class Mode { Regular }

    var mode = Mode.Regular
    val isSearchAvailable get() = mode == Mode.Regular

    var items = listOf<ChannelItem>()
        private set
    var definedItems = listOf<ChannelItem>()
        private set

    val itemsLiveEvent = SingleLiveEvent<Unit>()
    val definedItemsLiveEvent = SingleLiveEvent<Unit>()
    /** Chats with unread messages, muted and banned ones aside. */
    val badgeLiveEvent = MutableLiveData<Int>()
    val errorLiveEvent = SingleLiveEvent<String>()
    val showItemMenuLiveEvent = SingleLiveEvent<ChannelItem>()
    val openItemLiveEvent = SingleLiveEvent<ChannelItem>()
    val syncingLiveData = MutableLiveData<Boolean>()

    /** Whether the row belongs to this list. */
    protected abstract fun accepts(item: ChannelItem): Boolean

    fun init() {
        if (inited) return
        inited = true
        subscriptions.add(ChannelItemsManager.itemsSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { onItems(it.filter(::accepts)) })
        if (AppSession.isLoggedIn()) sync(LoginHelper.syncDataObservable())
    }

    private fun onItems(all: List<ChannelItem>) {
        val defined = all.filter { (it.channel as? GroupChannel)?.privacy?.isMandatory == true }
        if (defined.isNotEmpty() || definedItems.isNotEmpty()) {
            definedItems = defined
            definedItemsLiveEvent.call()
        }
        items = sort(all - defined)
        itemsLiveEvent.call()
        badgeLiveEvent.value = all.count { it.unreadCount > 0 && !it.membership.muted && !it.membership.banType.isBanned }
    }

    /** Pinned chats first, then the newest. */
    private fun sort(list: List<ChannelItem>) = list.sortedWith(compareByDescending<ChannelItem> { it.membership.pinned }.thenByDescending { it.sortDate })

    fun itemAt(position: Int) = definedItems.getOrNull(position) ?: items[position - definedItems.size]

    fun onItemClick(position: Int) {
        openItemLiveEvent.value = itemAt(position)
    }

    fun onItemLongClick(position: Int) {
        showItemMenuLiveEvent.value = itemAt(position)
    }

    /** Mute or unmute, pin or unpin, and leave the group or delete the direct chat; each then syncs. */
    fun getMenuItems(item: ChannelItem): List<ActionMenuItem> {
        val id = item.channel.id
        val service = ApiClient.service
        val membership = item.membership
        return listOf(
            if (membership.muted) ActionMenuItem(Action.Unmute) { act(service.unmuteChannel(id)) }
            else ActionMenuItem(Action.Mute) { act(service.muteChannel(id)) },
            if (membership.pinned) ActionMenuItem(Action.Unpin) { act(service.unpinChannel(id)) }
            else ActionMenuItem(Action.Pin) { act(service.pinChannel(id)) },
            ActionMenuItem(if (item.channel is GroupChannel) Action.LeaveGroup else Action.DeleteChat) { act(service.leaveChannel(id)) })
    }

    private fun act(call: Observable<Void>) = sync(call.flatMap { LoginHelper.syncDataObservable() })

    private fun sync(observable: Observable<Unit>) {
        syncingLiveData.value = true
        subscriptions.add(observable.subscribeAsync(object : ApiSubscriberNew<Unit>() {
            override fun onKnownError(message: String) { errorLiveEvent.value = message }
            override fun onFailure() { errorLiveEvent.value = App.s(R.string.channel_items_sync_error) }
            override fun onFinish() { syncingLiveData.value = false }
        }))
    }
}
