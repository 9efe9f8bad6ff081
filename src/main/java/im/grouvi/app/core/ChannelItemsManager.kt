package im.grouvi.app.core

import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
import rx.Observable

/** The user's chats as list rows, read from the local channels store. */
object ChannelItemsManager {
    /** The mandatory group the user is in, as a one-row list (empty when there is none); emits once. */
    fun getActiveMandatoryGroup(): Observable<List<ChannelItem>> =
        ChannelsManager.getByPrivacy(Privacy.MANDATORY).map { channel ->
            listOfNotNull(channel).map { ChannelItem(Membership().apply { channelId = it.id }, it, null) }
        }
}
