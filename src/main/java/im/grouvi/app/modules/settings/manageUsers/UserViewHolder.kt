/*
 * Holds one user row in the management lists. It looks up its views once when created, and
 * bindForManagement fills them from a UserItem each time the holder is reused for another row.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class UserViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
    private var itemWrapper: View = itemView.findViewById(R.id.item_wrapper)
    private var titleTextView: TextView = itemView.findViewById(R.id.title)
    private var avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val verifiedIcon: ImageView = itemView.findViewById(R.id.verified_image)
    private val blockedIcon: ImageView = itemView.findViewById(R.id.blocked_image)

    /**
     * Both icons are set on every bind because a reused holder would otherwise keep the previous
     * user's state. The click listener is replaced each time so it captures the current user, and
     * a null onClick makes taps do nothing.
     */
    fun bindForManagement(user: ManageUsersModule.UserItem, onClick: ((ManageUsersModule.UserItem) -> Unit)? = null) {
        titleTextView.text = user.title
        // The avatar colour comes from the user id through ColorHelper rather than from the title.
        avatarImageView.loadItem(user.avatarThumb, user.title, ColorHelper.colorForId(user.id))

        verifiedIcon.visibility = if (user.verified) View.VISIBLE else View.GONE
        blockedIcon.visibility = if (user.blocked) View.VISIBLE else View.GONE

        itemWrapper.setOnClickListener {
            onClick?.invoke(user)
        }
    }

    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_user_item
    }
}
