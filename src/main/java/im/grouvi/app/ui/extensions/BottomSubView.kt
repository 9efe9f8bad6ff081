/*
 * Lays out and draws the time text at the bottom right of a message, plus a delivery status icon
 * for own messages. bind must run before drawing. It copies the width, text layout and icon from
 * the message cache, sets the height and start y, and passes that y to the superclass bind.
 * drawInternal then reads only these fields.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class BottomSubView : SubView() {

    private var bottomTimeLayout : StaticLayout? = null
    private var bottomRightWidth = 0
    private var contentWidth = 0
    private var incrementHeight = false
    private var bottomTimeStatusIcon : Drawable? = null

    fun bind(cache: ContentMessageCache,
             yValue: Int) {

        contentWidth = cache.width
        incrementHeight = false
        bottomTimeLayout = cache.bottomTimeLayout
        // Only own messages show a delivery status.
        bottomTimeStatusIcon = if (cache.contentMessage.isMine) cache.bottomTimeStatusIcon else null
        height = 0
        // This is the space reserved from the right edge: the time line width plus the icon width.
        // For example, a 40 px time and a 16 px icon reserve 56 px.
        bottomRightWidth = bottomTimeLayout?.getLineWidth(0)?.toInt() ?: 0

        if (bottomTimeStatusIcon != null)
            bottomRightWidth += bottomTimeStatusIcon!!.intrinsicWidth

        var finalYValue = yValue;

        // When the time gets its own line, the height covers the text plus top and bottom margins.
        // Otherwise the time sits inline, so the start moves up by the inline margin, and that
        // margin is the whole height.
        if (cache.shouldIncrementBottomSubviewHeight) {
            incrementHeight = true
            height += (bottomTimeLayout?.height ?: 0)
            height += Theme.MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME +
                    Theme.MARGIN_BOTTOM_SINGLE_LINE_WUTH_ONLY_TIME
        }
        else {
            finalYValue -= Theme.INLINED_TIME_BOTTOM_MARGIN
            height = Theme.INLINED_TIME_BOTTOM_MARGIN
        }

        super.bind(finalYValue)
    }

    override fun drawInternal(canvas: Canvas) {
        // Saving and restoring the canvas keeps these translations from shifting whatever draws
        // next.
        val restoreCount = canvas.save()
        val marginLeft = contentWidth - bottomRightWidth - Theme.MARGIN_TIME_LEFT

        val marginTop = if (incrementHeight) Theme.MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME else 0

        canvas.translate(marginLeft.toFloat(), (y + marginTop).toFloat())
        bottomTimeLayout?.draw(canvas)

        if (bottomTimeStatusIcon != null) {
            // The icon goes after the time text plus a gap, at the same vertical offset.
            canvas.translate((bottomTimeLayout?.getLineWidth(0) ?: 0f) + Theme.MARGIN_DELIVERED_LEFT, 0f)
            bottomTimeStatusIcon?.draw(canvas)
        }

        canvas.restoreToCount(restoreCount)
    }
}
