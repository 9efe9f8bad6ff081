package im.grouvi.app.entity.post

import im.grouvi.app.entity.attachment.Attachment

/** One block of an article, told apart by the JSON "type" (see EntityTypeAdapterFactory). */
abstract class PostBlock

open class PostBlockText : PostBlock() {
    var text = ""
}

class PostBlockTextH1 : PostBlockText()

class PostBlockTextH2 : PostBlockText()

class PostBlockTextH3 : PostBlockText()

class PostBlockTextCode : PostBlockText()

class PostBlockTextQuote : PostBlockText()

class PostBlockTextListItem : PostBlockText()

/** The line under a post's title, e.g. "120 views" and "2 days ago". */
class PostBlockTextSubtitle : PostBlockText() {
    var viewsCount = ""
    var createdDate = ""
}

/** A picture or video of an article, with its caption. */
class PostBlockAttachment : PostBlock() {
    lateinit var attachment: Attachment
    var caption: String? = null
}
