package im.grouvi.app.entity

import java.util.Date

/** One row of the chat lists: the user's membership, its channel and the last message there. */
class ChannelItem(var membership: Membership, var channel: Channel, var lastMessage: Message?) {
    val unreadCount get() = membership.unreadCount
    val significantText get() = membership.significantText.orEmpty()

    /** The list is ordered by this: the last message's time, else when the user joined. */
    val sortDate: Date get() = lastMessage?.createdAt ?: membership.joinedAt ?: Date(0)
}
