/*
 * Mutable group-membership record holding an optional User, a role, ban state and a fallback
 * username. It derives display names and a lazily cached color from the id.
 */
package im.grouvi.app.entity

import im.grouvi.app.helpers.ColorHelper

import java.util.Date

open class GroupMember {
    var id: Long = 0
    var user: User? = null
    var role: MembershipRole = MembershipRole.NO_ROLE
    var banType: MembershipBanType = MembershipBanType.NO_BAN
    var bannedAt: Date? = null
    var unbanAt: Date? = null
    var username: String? = null

    // Computed once from the id on first access; not serialized
    @delegate:Transient
    val color: Int by lazy { ColorHelper.colorForId(id) }

    /**
     * Falls back from the user's full name to the username, then to "" when both are missing.
     */
    val userFullName: String
        get() = this.user?.fullName ?: if (username.isNullOrEmpty()) "" else username!!

    val userShortName: String?
        get() = user?.firstName ?: username

    /**
     * Two members are equal whenever their ids match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (other is GroupMember) return this.id == other.id
        return super.equals(other)
    }

    override fun hashCode() = id.hashCode()
}
