/*
 * Shows a group's avatar as a standalone view. It passes the thumbnail, the display title and a
 * colour derived from the group's id to the inherited load.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.ColorHelper

/** A group's avatar: a rounded square with the group's picture or its initials. */
class GroupAvatarView : AbstractAvatarWithLettersView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Same corner radius as GroupAvatarSubView, so the avatar looks alike in both places.
     */
    override val roundingParams: RoundingParams? get() = RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())

    fun loadThumb(channel: GroupChannel) = load(channel.avatarThumb, name = channel.displayTitle, color = ColorHelper.colorForId(channel.id))

    fun loadWithClickListener(channel: GroupChannel, listener: OnClickListener) {
        loadThumb(channel)
        setOnClickListener(listener)
    }
}
