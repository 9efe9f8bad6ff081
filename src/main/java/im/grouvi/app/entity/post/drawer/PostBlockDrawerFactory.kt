/*
 * Turns a PostBlock into the drawer that renders it, picking the drawer class by the block's
 * runtime type and, for attachment blocks, by the attachment's type. Each new drawer gets the
 * reader's font size increment, a serif or sans-serif typeface and the night mode flag, then
 * init() is called, so the returned drawer is ready for use.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Typeface

import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.entity.post.PostBlockTextSubtitle

object PostBlockDrawerFactory {

    /**
     * The specific text block types are tested before PostBlockText, so a block matching several
     * branches gets the first, more specific drawer. Any block or attachment type not listed
     * yields null, and the !! then throws a NullPointerException instead of returning a drawer.
     */
    fun create(
        postBlock: PostBlock,
        nightMode: Boolean,
        fontSizeIncrement: Float,
        typeFace: String
    ): PostBlockDrawer = when (postBlock) {
        is PostBlockTextH3 -> PostBlockTextH3Drawer(postBlock)
        is PostBlockTextH2 -> PostBlockTextH2Drawer(postBlock)
        is PostBlockTextH1 -> PostBlockTextH1Drawer(postBlock)
        is PostBlockTextCode -> PostBlockTextCodeDrawer(postBlock)
        is PostBlockTextQuote -> PostBlockTextQuoteDrawer(postBlock)
        is PostBlockTextListItem -> PostBlockListItemDrawer(postBlock)
        is PostBlockTextSubtitle -> PostBlockTextSubtitleDrawer(postBlock)
        is PostBlockText -> PostBlockTextDrawer(postBlock)
        is PostBlockAttachment -> when (postBlock.attachment) {
            is VideoPreviewAttachment ->
                PostBlockVideoPreviewAttachmentDrawer(postBlock)
            is ImagePreviewAttachment ->
                PostBlockImagePreviewAttachmentDrawer(postBlock)
            is ImageAttachment ->
                PostBlockImageAttachmentDrawer(postBlock)
            else ->
                null
        }
        else -> null
    }!!.apply {
        textSizeIncrement = fontSizeIncrement
        // Only the exact lowercase "georgia" selects serif. Drawers that override typeface with an
        // empty setter, such as the media and code drawers, ignore this value.
        typeface =
            if (typeFace == "georgia")
                Typeface.SERIF
            else
                Typeface.SANS_SERIF
        this.nightMode = nightMode
        // Called only after all three settings are assigned, so init() runs with this block's
        // values rather than the defaults.
        init()
    }
}
