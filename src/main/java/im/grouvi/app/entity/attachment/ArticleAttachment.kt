package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

/** A card for an article, with its address and picture. */
class ArticleAttachment : Attachment(AttachmentType.ARTICLE) {
    var url: String? = null
    @SerializedName("image_url") var imageUrl: String? = null
}
