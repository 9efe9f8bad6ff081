/*
 * Base for post-block views that show media through a Fresco DraweeHolder. It builds the holder
 * with a center-cropped placeholder, hands it to the subclass through initMediaHolder, and routes
 * bind to bindMediaHolder and then a relayout. It also ties the holder's top-level drawable into
 * this view's invalidation and forwards attach and detach, which the Drawee holder uses to start
 * and release image loading.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

abstract class PostBlockMediaView : PostBlockView, CircularProgress.Invalidater {

    constructor(context: Context, parent: View, listener: PostBlockMediaViewListener?) : super(context) {
        this.parent = parent
        this.listener = listener

        draweeHolder = DraweeHolder.create(
                GenericDraweeHierarchyBuilder(parent.resources)
                        .setPlaceholderImage(R.drawable.image_link_placeholder_g, ScalingUtils.ScaleType.CENTER_CROP)
                        .build(),
                context)
    }

    /**
     * Each subclass constructor must call this. Calling initMediaHolder from the base constructor
     * instead would run before subclass property initializers, which would then reset fields it
     * sets.
     */
    protected fun init(currentView: View) {
        draweeHolder.topLevelDrawable.callback = currentView
        initMediaHolder(this, draweeHolder)
    }

    final val listener: PostBlockMediaViewListener?
    val parent: View
    protected var draweeHolder: DraweeHolder<GenericDraweeHierarchy>

    constructor(context: Context) : this(context, View(context), null)

    override fun bind(drawer: PostBlockDrawer) {
        // Unchecked cast: a non-media drawer throws ClassCastException. requestLayout follows
        // because subclasses measure their height from the new drawer.
        bindMediaHolder(drawer as PostBlockMediaAttachmentDrawer)
        requestLayout()
    }

    abstract fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>)

    abstract fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer)

    override fun invalidateDrawable(drawable: Drawable) {
        // Redraws this view whenever the Drawee image changes, such as when the placeholder gives
        // way to the loaded image.
        if (drawable == draweeHolder.topLevelDrawable) {
            invalidate()
        }
        super.invalidateDrawable(drawable)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        // Claims the Drawee drawable as this view's own, so View does not ignore its
        // invalidations.
        return who === draweeHolder.topLevelDrawable || super.verifyDrawable(who)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        draweeHolder.onAttach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.onDetach()
    }

    /**
     * A temporary detach releases the holder just like a full detach, and onFinishTemporaryDetach
     * reattaches it.
     */
    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.onDetach()
    }
}
