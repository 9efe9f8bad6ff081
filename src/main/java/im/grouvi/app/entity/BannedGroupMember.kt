package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/** A member an admin banned from a group; unbanAt is null for a ban without end. */
class BannedGroupMember : GroupMember() {
    /** The admin who banned the member. */
    @SerializedName("banner_name") var bannerName: String? = null
}
