/*
 * A circular avatar view that maps several user-like types onto the base class's load(url, name,
 * color) call. The colour comes from the entity itself or, for admin items, is derived from the
 * item's id.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.R
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule

class UserAvatarView : AbstractAvatarWithLettersView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams? get() = RoundingParams.asCircle()

    override val shapeResource get() = R.drawable.circle

    fun load(user: User) {
        load(user.avatarThumb, name = user.fullName, color = user.color)
    }

    fun load(user: ManageAppAdminsModule.AppUserItem) {
        // The colour is computed from the item's id rather than read from a stored field.
        load(user.avatarThumb, name = user.title, color = ColorHelper.colorForId(user.id))
    }

    fun loadItem(url: String?, name: String, color: Int) = load(url, name = name, color = color)

    /**
     * A member with a user loads that user's avatar. Without one, a username shows letters only,
     * in the member's colour. With neither, the view is left unchanged.
     */
    fun load(member: GroupMember) {
        member.user?.let {
            load(it)
        } ?: member.username?.let {
            showLetters(it, member.color)
        }
    }

    fun showPlaceHolder(placeholder: Int = R.drawable.avatar_placeholder) {
        // The placeholder is set only when the hierarchy is non-null.
        avatarDraweeView.hierarchy?.setPlaceholderImage(placeholder)
    }
}
