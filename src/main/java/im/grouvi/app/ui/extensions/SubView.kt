package im.grouvi.app.ui.extensions

import android.graphics.Canvas

/** A part of a chat row drawn on its host view's canvas at (x, y), with a pressed state from touches. */
abstract class SubView {
    var x = 0
    var y = 0
    var width = 0
    var height = 0
    private var clicked = false

    open val isClicked: Boolean get() = clicked

    open fun setClicked(clicked: Boolean) {
        this.clicked = clicked
    }

    open fun resetClicked() {
        clicked = false
    }

    /** Marks the part pressed when the point, in the host's bubble coordinates, is on it. */
    open fun checkClicked(x: Float, y: Float): Boolean {
        clicked = checkClickedInternal(x, y)
        return clicked
    }

    open fun checkClickedInternal(x: Float, y: Float): Boolean = false

    open fun bind(y: Int) {
        this.y = y
    }

    fun draw(canvas: Canvas) = drawInternal(canvas)

    abstract fun drawInternal(canvas: Canvas)
}
