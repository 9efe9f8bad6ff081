/*
 * Binds one app user row in the admin-management list: its title, its avatar and a toggle icon
 * that reflects the user's admin flag. Clicks on the row and on the icon report the holder's
 * current adapter position to the optional callbacks, and clicks are dropped while the position is
 * unknown.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.AppUserItem
import im.grouvi.app.ui.extensions.UserAvatarView

class AppUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var itemWrapper: View = itemView.findViewById(R.id.item_wrapper)
    private var titleTextView: TextView = itemView.findViewById(R.id.title)
    private var avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val imageButton: ImageView = itemView.findViewById(R.id.image_button)

    companion object {
        // ManageAppAdminsAdapter inflates user rows with this layout, so every view id looked up
        // above must exist in it.
        const val layoutResourceId = R.layout.view_holder_user_item
    }

    fun bindForManagement(
        appUser: AppUserItem,
        onClick: ((position: Int) -> Unit)? = null,
        onToggleClick: ((position: Int) -> Unit)? = null
    ) {
        titleTextView.text = appUser.title
        avatarImageView.load(appUser)
        itemWrapper.setOnClickListener {
            // adapterPosition is read when the click happens, not when the row is bound, so the
            // callback gets the row's current index even after other rows move; NO_POSITION (-1)
            // appears while the item is being removed or laid out, and such clicks are ignored.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onClick?.invoke(adapterPosition)
            }
        }
        imageButton.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onToggleClick?.invoke(adapterPosition)
            }
        }
        imageButton.visibility = View.VISIBLE
        // Admins get the remove icon and everyone else the add icon, so the icon follows isAdmin
        // and changes only when the row is bound again.
        val resourceId = if (appUser.isAdmin) {
            R.drawable.ic_remove
        } else {
            R.drawable.ic_add_outline
        }
        imageButton.setImageResource(resourceId)
    }


}
