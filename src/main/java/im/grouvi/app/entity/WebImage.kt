package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/** A picture that an image search found: where it is and its small copy. */
class WebImage {
    var url = ""
    @SerializedName("thumb_url") var thumbUrl: String? = null
}
