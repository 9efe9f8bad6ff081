/*
 * Avatar view with rounded corners for post search results. When an image fails to load, it falls
 * back to a gradient keyed by an item id, with a placeholder icon inset on top. Both loadThumb
 * overloads and showPostAvatarPlaceholder set the icon paddings and item id before loading,
 * because onImageLoadFail reads both.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule

open class PostSearchAvatarView : AbstractAvatarView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var horizontalPadding = 0
    private var verticalPadding = 0
    /**
     * Passed to ColorHelper.gradientDrawable, so the fallback colour follows the post or channel
     * that was loaded last.
     */
    private var itemId = 0L;
    /**
     * A new RoundingParams is built on every read.
     */
    override val roundingParams: RoundingParams? get() {
        return RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())
    }

    override fun onImageLoadFail() {
        val colorDrawable = ColorHelper.gradientDrawable(itemId)
        val radius = Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat()
        // Eight values: an x and a y radius for each of the four corners, all equal.
        colorDrawable.setCornerRadii(floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius))
        val placeholder = App.d(R.drawable.post_placeholder_icon)
        // When App.d returns null, no placeholder is set at all, not even the bare gradient.
        if (placeholder != null) {
            val layerDrawable = LayerDrawable(arrayOf(colorDrawable, placeholder))
            layerDrawable.setLayerInset(0, 0, 0, 0, 0)
            // Layer 0 fills the bounds; only the icon in layer 1 is inset by the paddings.
            layerDrawable.setLayerInset(1, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            avatarDraweeView.hierarchy?.setPlaceholderImage(layerDrawable)
        }
    }

    fun loadThumb(postItem: ManagePostsModule.PostItem, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        itemId = postItem.id
        loadImage(postItem.avatarThumb)
    }

    fun loadThumb(post: Post, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        itemId = post.serverId
        loadImage(post.thumbUrl)
    }

    fun showPostAvatarPlaceholder(channel: GroupChannel, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        itemId = channel.id
        // The channel id keys the fallback colour; an empty image address is passed to loadImage.
        loadImage("")
    }

    private fun setPlaceholderIconPaddings(avatarWidth: Int) {
        // Example: if dp turns 40 into 80 px, the horizontal padding is 80*20/100 = 16 by integer
        // division. The vertical padding is 80*23.75/100 = 19.0, truncated to 19.
        val px = LayoutHelper.dp(avatarWidth.toFloat())
        horizontalPadding = px * 20 / 100
        verticalPadding = (px * 23.75 / 100).toInt()
    }
}
