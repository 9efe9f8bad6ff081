package im.grouvi.app.entity.post.drawer

import android.graphics.Typeface

import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.helpers.LayoutHelper

/** Measures and draws one block of an article, in the reader's font size, typeface and day or night colours. */
abstract class PostBlockDrawer {
    var textSizeIncrement = 0f
    open var typeface: Typeface = Typeface.SANS_SERIF
    var nightMode = false
    /** The gap left and right of the content; yPosition is the gap above it and below it. */
    var horizontalMarginPixels = LayoutHelper.dp(16f)
    var yPosition = LayoutHelper.dp(8f).toFloat()
    /** The height of the content alone. */
    var contentHeight = 0
    val measuredHeight: Int get() = contentHeight + 2 * yPosition.toInt()

    /** Lays the block out once the settings above are given. */
    fun init() {
        initDimensions()
        prepareLayouts()
    }

    open fun initDimensions() {
        contentHeight = 0
    }

    abstract fun prepareLayouts()
}

/** A picture or video block with its caption. */
abstract class PostBlockAttachmentDrawer(private val postBlock: PostBlockAttachment) : PostBlockDrawer() {
    open val attachment: Attachment get() = postBlock.attachment
    val caption: CharSequence? get() = postBlock.caption
    /** The media's left edge in its view; the drawer itself shifts it by the centring margin. */
    val xPosition = 0
}
