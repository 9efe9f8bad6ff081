/*
 * Draws one event line as centered text on a background box, which can be highlighted for a short
 * time. bind stores the cache and flags, schedules the highlight to turn off, and requests layout.
 * onMeasure works out the centered left position and the full height, and onDraw uses that
 * position to paint the background and then the text. bind must run before measure or draw, since
 * both dereference the cache.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.view.View

import im.grouvi.app.Theme
import im.grouvi.app.entity.EventMessageCache
import im.grouvi.app.entity.MessageCache

class EventMessageView(context: Context) : View(context) {

    private var eventCache: EventMessageCache? = null
    private var highlight: Boolean = false
    private var leftPos: Int = 0
    private var smallMargin = false
    private val highlightHandler = Handler()

    /**
     * A small margin drops the extra space above the box.
     */
    private val topMargin: Int
        get() = if (smallMargin) 0 else Theme.EVENT_MARGIN_TOP_EXTRA

    fun bind(cache: MessageCache, highlight: Boolean, smallMargin: Boolean) {
        // The cast throws if the cache is not an EventMessageCache.
        this.eventCache = cache as EventMessageCache
        this.highlight = highlight

        this.smallMargin = smallMargin

        // A rebind drops the earlier bind's pending clear, so it can't cut a new highlight short.
        highlightHandler.removeCallbacksAndMessages(null)
        if (highlight) {
            // A highlighted bind clears itself after 2000 ms and redraws.
            highlightHandler.postDelayed({
                this@EventMessageView.highlight = false
                invalidate()
            }, 2000)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // Centers the text layout: a width of 1080 with a layout 600 wide gives 240.
        leftPos = (widthSize - eventCache!!.textLayout!!.width) / 2

        // Height is the text height, plus top and bottom padding, the bottom margin and the top
        // margin.
        setMeasuredDimension(widthSize,
                eventCache!!.layoutHeight + Theme.MARGIN_EVENT_BOTTOM + topMargin + 2 * Theme.PADDING_EVENT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val background = if (highlight) Theme.EVENT_BACKGROUND_HIGHLIGHTED else Theme.EVENT_BACKGROUND

        canvas.save()
        // The box is centered on the text's laid-out width inside the wider layout and reaches the
        // side padding past it on each side. For example, a layout 600 wide holding text 400 wide
        // shifts right by 100, then left by the side padding.
        canvas.translate((leftPos + (eventCache!!.textLayout!!.width - eventCache!!.layoutWidth) / 2 - Theme.PADDING_EVENT_SIDE).toFloat(), topMargin.toFloat())

        background?.setBounds(0, 0, eventCache!!.layoutWidth + Theme.PADDING_EVENT_SIDE * 2, eventCache!!.layoutHeight + 2 * Theme.PADDING_EVENT)
        background?.draw(canvas)

        canvas.restore()

        // After the restore, the text sits inside the box below its top padding.
        canvas.translate(leftPos.toFloat(), (Theme.PADDING_EVENT + topMargin).toFloat())
        eventCache!!.textLayout!!.draw(canvas)
    }
}
