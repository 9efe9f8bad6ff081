package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import java.util.Date

/** One user's report of a user or group; reason is a key of Reasons.reportReasons. */
class Report {
    var id = 0L
    var reason = ""
    @SerializedName("updated_at") var updatedAt = Date()
    var reporter = User()
}
