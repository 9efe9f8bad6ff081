package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

/** A card for an article, with its address and picture, that opens the post with this serial. */
class ArticleAttachment : Attachment(AttachmentType.ARTICLE) {
    var url: String? = null
    @SerializedName("image_url") var imageUrl: String? = null
    @SerializedName("site_name") var siteName: String? = null
    var title: String? = null
    var description: String? = null
    @SerializedName("post_serial") var postSerial = 0L
}
