package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName
import java.util.Date

/** A device the user has logged in on, as login described it to the server. */
class Device {
    var platform: String? = null
    var model: String? = null
    @SerializedName("os_version") var osVersion: String? = null
    @SerializedName("logged_in_at") var loggedInAt: Date? = null
}
