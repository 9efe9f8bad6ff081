package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import im.grouvi.app.App
import im.grouvi.app.R

import java.util.Date

/** The session user's membership of one channel: its settings and counters. */
class Membership {
    @SerializedName("channel_id") var channelId = 0L
    var muted = false
    var pinned = false
    /** The user's role in a group: its owner and admins manage it. */
    var role = MembershipRole.NO_ROLE
    @SerializedName("ban_type") var banType = MembershipBanType.NO_BAN
    @SerializedName("unread_count") var unreadCount = 0
    /** Unread replies to the user's messages. */
    @SerializedName("replies_count") var repliesCount = 0
    /** For admins: the reported users and the pending join requests. */
    @SerializedName("spammers_count") var spammersCount = 0
    @SerializedName("requests_count") var requestsCount = 0
    /** A notice that must stand out in the chat list, e.g. a warning from the admins. */
    @SerializedName("significant_text") var significantText: String? = null
    @SerializedName("joined_at") var joinedAt: Date? = null

    /** What awaits an admin, e.g. "2 join requests, 1 reported user". */
    val managementText: String
        get() = listOfNotNull(
            requestsCount.takeIf { it > 0 }?.let { App.sp(R.plurals.entity_n_join_requests, it) },
            spammersCount.takeIf { it > 0 }?.let { App.sp(R.plurals.entity_n_reported_users, it) }
        ).joinToString(", ")
}
