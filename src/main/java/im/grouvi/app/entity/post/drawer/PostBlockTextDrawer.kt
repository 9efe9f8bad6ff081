/*
 * Draws the text blocks of an article: a paragraph drawer, and variants for headings, quotes, list
 * items and the subtitle that change its size, style, colour, text or position. Callers set the
 * PostBlockDrawer settings, call init, which runs initDimensions and then prepareLayouts, and then
 * call draw; draw before init draws nothing. The layout spans the screen width less both margins,
 * and its height becomes contentHeight.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.entity.post.PostBlockTextSubtitle
import im.grouvi.app.helpers.LayoutHelper

/** A paragraph: the text laid out across the screen between the margins, textSize in sp plus the reader's increment. */
open class PostBlockTextDrawer(open val postBlock: PostBlockText) : PostBlockDrawer() {
    /**
     * In sp before the reader's increment; headings pass 26, 22 or 19.
     */
    open var textSize = 17
    protected open val textStyle = Typeface.NORMAL
    protected open val textColor get() = if (nightMode) Theme.COLOR_TEXT_NIGHT_MODE else Theme.COLOR_TEXT_DAY_MODE
    protected open val text: CharSequence get() = postBlock.text
    var textLayoutWidthPixels = 0
    private var textLayout: StaticLayout? = null

    open val textLayoutStartPositionX: Float get() = horizontalMarginPixels.toFloat()
    open val textLayoutStartPositionY: Float get() = yPosition

    override fun initDimensions() {
        super.initDimensions()
        // Uses the whole display width, so the block is laid out as if it spans the screen; e.g.
        // 1080 px and 42 px margins give 996.
        textLayoutWidthPixels = Resources.getSystem().displayMetrics.widthPixels - 2 * horizontalMarginPixels
    }

    /**
     * The += relies on initDimensions having reset contentHeight; calling prepareLayouts alone
     * would add the height again.
     */
    override fun prepareLayouts() {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
            // The paint is built anew on each init, so a new increment, typeface or night mode
            // shows only after init is called again.
            it.textSize = LayoutHelper.sp(textSize + textSizeIncrement)
            it.color = textColor
            it.typeface = Typeface.create(typeface, textStyle)
        }
        val layout = StaticLayout(text, paint, textLayoutWidthPixels, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false)
        textLayout = layout
        contentHeight += layout.height
    }

    protected fun drawTextLayout(canvas: Canvas) {
        textLayout?.draw(canvas)
    }

    open fun draw(canvas: Canvas) {
        // Saving and restoring keeps the translation from moving whatever the canvas draws next.
        canvas.save()
        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
        canvas.restore()
    }
}

/** A heading: bold, in the header colour. */
open class PostBlockTextHeaderDrawer(postBlock: PostBlockText, override var textSize: Int) : PostBlockTextDrawer(postBlock) {
    override val textStyle = Typeface.BOLD
    override val textColor get() = if (nightMode) Theme.COLOR_POST_HEADER_NIGHT_MODE else Theme.COLOR_POST_HEADER_DAY_MODE
}

class PostBlockTextH1Drawer(postBlock: PostBlockTextH1) : PostBlockTextHeaderDrawer(postBlock, 26)

class PostBlockTextH2Drawer(postBlock: PostBlockTextH2) : PostBlockTextHeaderDrawer(postBlock, 22)

class PostBlockTextH3Drawer(postBlock: PostBlockTextH3) : PostBlockTextHeaderDrawer(postBlock, 19)

/** A quote: italic, indented, with a bar on its left. */
class PostBlockTextQuoteDrawer(postBlock: PostBlockTextQuote) : PostBlockTextDrawer(postBlock) {
    private val indent = LayoutHelper.dp(14f)
    override val textStyle = Typeface.ITALIC
    override val textLayoutStartPositionX get() = super.textLayoutStartPositionX + indent

    override fun initDimensions() {
        super.initDimensions()
        // Narrowed by the indent so the shifted text still ends at the right margin.
        textLayoutWidthPixels -= indent
    }

    override fun draw(canvas: Canvas) {
        val left = horizontalMarginPixels.toFloat()
        // A 3 dp bar at the left margin, as tall as the content, drawn before super.draw
        // translates the canvas.
        canvas.drawRect(left, yPosition, left + LayoutHelper.dp(3f), yPosition + contentHeight, Paint().apply { color = App.c(R.color.blue) })
        super.draw(canvas)
    }
}

class PostBlockListItemDrawer(postBlock: PostBlockTextListItem) : PostBlockTextDrawer(postBlock) {
    /**
     * The bullet is part of the laid-out text, so wrapped lines start under the bullet, not under
     * the text.
     */
    override val text: CharSequence get() = "\u2022  " + postBlock.text
}

/** The line under the title: views and date, small and grey. */
class PostBlockTextSubtitleDrawer(private val subtitle: PostBlockTextSubtitle) : PostBlockTextDrawer(subtitle) {
    /**
     * Replaces the paragraph's 17.
     */
    override var textSize = 14
    override val textColor get() = App.c(R.color.grey)
    /**
     * Empty parts are dropped, so with only a date no separator is shown.
     */
    override val text: CharSequence get() = listOf(subtitle.viewsCount, subtitle.createdDate).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
}
