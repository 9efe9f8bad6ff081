package im.grouvi.app.backend

import com.google.gson.annotations.SerializedName
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.User

/** What login returns: the session token, the user and the id the server gave this device. */
class LoginResponse {
    var token = ""
    var user = User()
    @SerializedName("device_id") var deviceId = ""
}

/**
 * What sync_data returns: the logged-in user with fresh counters (null when logged out), the app config,
 * and the user's channels, memberships and each channel's last message (empty when logged out).
 */
class SyncDataResponse {
    var user: User? = null
    @SerializedName("newest_version") var newestVersion = 0
    @SerializedName("login_methods") var loginMethods = listOf<String>()
    var channels = listOf<Channel>()
    var memberships = listOf<Membership>()
    @SerializedName("last_messages") var lastMessages = listOf<Message>()
}

/** Where an uploaded file is served. */
class UploadedFile {
    var url = ""
}
