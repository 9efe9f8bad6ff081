/*
 * Draws a group's avatar straight onto a host view's canvas, in its own coordinates from (0, 0).
 * bind fixes the size and the group's colour, then chooses between the thumbnail, loaded through
 * the inherited Fresco holder, and a rounded square with initials laid out beforehand.
 * drawInternal paints whichever form bind chose.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.ColorHelper

/** A group's avatar drawn in a chat row, as GroupAvatarView shows it: the picture, or the initials on the group's colour. */
class GroupAvatarSubView(parent: View, context: Context) : ImageSubView(parent, context) {
    /**
     * Uses the same corner radius as the letters background, so the picture and the initials have
     * the same shape.
     */
    override fun getImageRoundingParams(): RoundingParams? = RoundingParams.fromCornersRadius(radius)

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lettersLayout: StaticLayout? = null
    private var showLetters = true

    fun bind(lettersLayout: StaticLayout?, group: GroupChannel) {
        this.lettersLayout = lettersLayout
        width = Theme.GROUP_AVATAR_SIZE
        height = Theme.GROUP_AVATAR_SIZE
        backgroundPaint.color = ColorHelper.colorForId(group.id)
        // A null or empty thumbnail means initials; any other value loads the image and skips the
        // letters.
        showLetters = group.avatarThumb.isNullOrEmpty()
        if (!showLetters) {
            // These bounds decide where the image lands when its drawable is drawn directly in
            // drawInternal.
            holder.topLevelDrawable.setBounds(0, 0, width, height)
            // Passing the previous controller lets the builder reuse it when the row is bound
            // again.
            holder.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(group.avatarThumb).setOldController(holder.controller).build()
            // Made at bind time, after its host may have been attached.
            holder.onAttach()
        }
    }

    override fun drawInternal(canvas: Canvas) {
        if (!showLetters) return holder.topLevelDrawable.draw(canvas)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, backgroundPaint)
        lettersLayout?.let {
            canvas.save()
            canvas.translate(width / 2 - it.getLineWidth(0) / 2, ((height - it.height) / 2).toFloat())
            it.draw(canvas)
            canvas.restore()
        }
    }

    companion object {
        /**
         * Kept in the companion so that it is already set when the superclass constructor calls
         * getImageRoundingParams.
         */
        private val radius = Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat()
    }
}
