package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import java.util.Date

/** A user's request to join a private group, awaiting an admin. */
class JoinRequest {
    var user = User()
    @SerializedName("requested_at") var requestedAt: Date? = null
}
