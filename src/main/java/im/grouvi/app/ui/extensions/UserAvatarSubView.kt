/*
 * Draws one user's circular avatar into a parent view's canvas at an x/y offset. bind stores the
 * user and a prebuilt letters layout, then either starts loading the thumbnail through a reused
 * Fresco controller builder or falls back to letters. drawInternal paints either the image
 * drawable or a coloured circle with centred letters, with the shadow drawn on top in both cases.
 * If the image load fails, the listener sets showLetters and invalidates the parent, so the next
 * draw shows letters.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.imagepipeline.image.ImageInfo

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.ColorHelper

class UserAvatarSubView(parent: View, context: Context) : ImageSubView(parent, context) {
    override fun getImageRoundingParams(): RoundingParams? = RoundingParams.asCircle()

    private val oneDp = Theme.ONE_DP_INT
    private var user: User? = null
    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lettersTextLayout: StaticLayout? = null
    private var showLetters = false
    private val shadow: Drawable? = App.d(R.drawable.avatar_depth)


    /**
     * Only failure is handled. It switches to letters and invalidates the parent, which owns the
     * canvas this sub-view draws into.
     */
    private val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
        override fun onFailure(id: String?, throwable: Throwable?) {
            showLetters = true
            parent.invalidate()
        }
    }

    private val controller: PipelineDraweeControllerBuilder


    init {

        // The image is inset one unit on each side and two at the bottom so the full-size shadow
        // shows around it. With a size of 40 and oneDp of 2, the bounds are (2, 0, 38, 36).
        holder.topLevelDrawable.setBounds(
                oneDp,
                0,
                Theme.USER_AVATAR_SIZE - oneDp,
                Theme.USER_AVATAR_SIZE - oneDp * 2
        )
        shadow?.setBounds(
                0,
                0,
                Theme.USER_AVATAR_SIZE,
                Theme.USER_AVATAR_SIZE
        )

        // The same builder is reused for every bind. setOldController lets Fresco reuse the
        // holder's existing controller.
        controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setOldController(holder.controller)
    }

    fun bind(lettersText: StaticLayout?, user: User?, y: Int) {
        super.bind(y)
        this.user = user
        this.lettersTextLayout = lettersText

        // A null user or an empty thumbnail switches to letters, as does a thumbnail that fails.
        // Without a user, the unregistered colour fills the circle.
        backgroundPaint.color = user?.color ?: ColorHelper.unregisteredUserColor
        // A null user gives a null avatarThumb, which isEmpty treats as empty, so letters are
        // shown.
        if (TextUtils.isEmpty(user?.avatarThumb)) {
            showLetters = true
        } else {
            showLetters = false
            controller.setUri(user?.avatarThumb)
            // Each build uses the latest URI together with the one shared failure listener.
            holder.controller = controller.build()
        }
        width = Theme.USER_AVATAR_SIZE
        height = Theme.USER_AVATAR_SIZE
    }

    fun unbind() {
        this.user = null
    }


    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        // The canvas is translated so all later drawing uses local coordinates. The restore call
        // undoes this translation and the one for the letters.
        canvas.translate((this@UserAvatarSubView.x).toFloat(), (this@UserAvatarSubView.y).toFloat())

        if (showLetters) {
            // The circle matches the image bounds. With a width of 40 and oneDp of 2, the centre
            // is (20, 18) and the radius is 18, the same as the inset box (2, 0, 38, 36).
            canvas.drawCircle(
                    (width / 2).toFloat(),
                    (height / 2 - oneDp).toFloat(),
                    ((width - oneDp * 2) / 2).toFloat(),
                    backgroundPaint
            )
            shadow?.draw(canvas)
            // The letters are centred using the width of the first line only. For example, with a
            // width of 40 and a line width of 16, the x shift is 12.
            lettersTextLayout?.let { lettersTextLayout ->
                canvas.translate(
                        ((width / 2) - (lettersTextLayout.getLineWidth(0) / 2)).toFloat(),
                        ((height / 2) - (lettersTextLayout.height / 2)).toFloat()
                )
                lettersTextLayout.draw(canvas)
            }
        } else {
            holder.topLevelDrawable.draw(canvas)
            shadow?.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * The inequalities are strict, so points exactly on the edge do not count as clicks.
     */
    override fun checkClickedInternal(x: Float, y: Float): Boolean = x > this.x && x < this.x + width && y > this.y && y < this.y + height
}
