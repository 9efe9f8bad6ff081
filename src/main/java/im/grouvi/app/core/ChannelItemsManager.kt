package im.grouvi.app.core

import im.grouvi.app.AppSession
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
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

    /** The mandatory group the user is in, with the user's membership there, as a one-row list (empty when there is none); emits once. */
    fun getActiveMandatoryGroup(): Observable<List<ChannelItem>> =
        Observable.zip(ChannelsManager.getByPrivacy(Privacy.MANDATORY), MembershipsManager.get()) { channel, memberships ->
            listOfNotNull(channel).map { c -> ChannelItem(memberships.firstOrNull { it.channelId == c.id } ?: Membership().apply { channelId = c.id }, c, null) }
        }
}
