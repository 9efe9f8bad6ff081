package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/** Whether the user may use the app: an app admin can block them. */
enum class UserStatus {
    @SerializedName("active") ACTIVE,
    @SerializedName("blocked") BLOCKED;

    fun isBlockedByAdmin() = this == BLOCKED
}
