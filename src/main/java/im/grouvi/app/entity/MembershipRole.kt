/*
 * A member's role as Gson reads it from JSON; isAdmin is false for OWNER.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class MembershipRole {
    @SerializedName("no_role") NO_ROLE,
    @SerializedName("admin") ADMIN,
    @SerializedName("owner") OWNER;

    val isOwner get() = this == OWNER
    val isAdmin get() = this == ADMIN
}
