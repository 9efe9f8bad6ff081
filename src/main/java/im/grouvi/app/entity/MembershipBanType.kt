package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class MembershipBanType {
    @SerializedName("no_ban") NO_BAN,
    @SerializedName("banned") BANNED;

    fun isBanned() = this != NO_BAN

    // The same, for the callers that read it as a property.
    val isBanned: Boolean @JvmName("isBannedValue") get() = isBanned()
}
