/*
 * How a link preview is shown; JSON subtype values map to these.
 */
package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

enum class LinkPreviewType {
    @SerializedName("website") WEBSITE,
    @SerializedName("image") IMAGE,
    @SerializedName("gif") GIF,
    @SerializedName("video") VIDEO
}
