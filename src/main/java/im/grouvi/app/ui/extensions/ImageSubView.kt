/*
 * Gives a canvas-drawn sub-view its own Fresco DraweeHolder, whose drawable calls back to the host
 * view for redraws. shouldInvalidate lets a host match a drawable to this sub-view. onAttach and
 * onDetach must be forwarded for the holder to load and release images.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder

/** A sub-view with a Fresco image of its own, whose drawable redraws the host view. */
abstract class ImageSubView(parent: View, context: Context) : SubView() {
    open fun getImageRoundingParams(): RoundingParams? = null

    val holder: DraweeHolder<GenericDraweeHierarchy> = DraweeHolder.create(
            GenericDraweeHierarchyBuilder(context.resources).setFadeDuration(300).setRoundingParams(getImageRoundingParams()).build(), context)

    init {
        holder.topLevelDrawable.callback = parent
    }

    override fun checkClickedInternal(x: Float, y: Float): Boolean = checkClickedInternal(x, y, width)

    /**
     * Edges are exclusive; contentWidth lets a subclass test a narrower area than width.
     */
    open fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean =
            x > this.x && x < this.x + contentWidth && y > this.y && y < this.y + height

    open fun shouldInvalidate(drawable: Drawable): Boolean = drawable === holder.topLevelDrawable

    open fun onAttach() = holder.onAttach()

    open fun onDetach() = holder.onDetach()
}
