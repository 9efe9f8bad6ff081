package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

/** The preview of a link in a message; subtype says how it is shown, and picks the class. */
open class LinkPreviewAttachment : Attachment(AttachmentType.LINK_PREVIEW) {
    var subtype = LinkPreviewType.WEBSITE
    @SerializedName("url") protected var link: String? = null
    @SerializedName("image_url") var imageUrl: String? = null
    @SerializedName("site_name") var siteName: String? = null
    var title: String? = null
    var description: String? = null

    open val url: String? get() = link
}
