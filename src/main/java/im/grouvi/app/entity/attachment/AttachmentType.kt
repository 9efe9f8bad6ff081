package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

/** The JSON values are the keys that message search filters by (ExploreItem.filters). */
enum class AttachmentType {
    @SerializedName("image") IMAGE,
    @SerializedName("video") VIDEO,
    @SerializedName("link") LINK_PREVIEW,
    @SerializedName("group") GROUP,
    @SerializedName("user") USER,
    /** A forwarded message. */
    @SerializedName("message") MESSAGE,
    @SerializedName("contact") CONTACT,
    @SerializedName("article") ARTICLE,
    @SerializedName("payment_request") PAYMENT_REQUEST,
    @SerializedName("payment") PAYMENT
}
