package im.grouvi.app.core

import im.grouvi.app.AppSession
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.GroupChannel
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The chat list rows made from the stored channels, memberships and last messages; a logout empties
 * the stores.
 */
object ChannelItemsManager {
    /** Emits the rows at once, then after every update. */
    val itemsSubject: BehaviorSubject<List<ChannelItem>> = BehaviorSubject.create(emptyList())

    init {
        AppSession.userPublishSubject.filter { it == null }.subscribe {
            ChannelsManager.update(emptyList())
            MembershipsManager.update(emptyList())
            MessagesManager.update(emptyList())
            update()
        }
    }

    /** Rebuilds the rows from the stores: one a membership whose channel is stored. */
    fun update() {
        Observable.zip(ChannelsManager.get(), MembershipsManager.get(), MessagesManager.getAllLastByChannels()) { channels, memberships, messages ->
            memberships.mapNotNull { m ->
                channels.firstOrNull { it.id == m.channelId }?.let { ChannelItem(m, it, messages.firstOrNull { it.channelId == m.channelId }) }
            }
        }.subscribe { itemsSubject.onNext(it) }
    }

    /** The app's mandatory group, when it is not deleted and the user is not banned there; emits once. */
    fun getActiveMandatoryGroup(): Observable<List<ChannelItem>> = itemsSubject.first().map { items ->
        items.filter { (it.channel as? GroupChannel)?.privacy?.isMandatory == true && !it.channel.deleted && !it.membership.banType.isBanned }
    }
}
