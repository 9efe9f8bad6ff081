/*
 * Shows one blocked user as a row with a name, an avatar colored by the user's id and a menu
 * button, and reports row and menu taps as adapter positions.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUserItem
import im.grouvi.app.ui.extensions.UserAvatarView

class BlockedUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        const val layoutResourceId = R.layout.view_holder_blocked_user_item
    }


    private var itemWrapper : View = itemView.findViewById(R.id.item_wrapper)
    private var titleTextView: TextView = itemView.findViewById(R.id.title)
    private var avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val menuButton: ImageView = itemView.findViewById<ImageView>(R.id.menu_button)

    /**
     * Listeners are replaced on every bind, so a recycled holder never calls back with an earlier
     * item; both callbacks are optional.
     */
    fun bindForManagement(userItem: BlockedUserItem, onClick: ((Int) -> Unit)? = null, onMenuClick: ((Int) -> Unit)? = null) {
        titleTextView.text = userItem.title
        avatarImageView.loadItem(userItem.pictureThumb, userItem.title, ColorHelper.colorForId(userItem.id))

        itemWrapper.setOnClickListener {
            // The position is read at tap time, not at bind time, and a tap on a holder with no
            // position, such as one just removed, is dropped.
            if (this.adapterPosition != RecyclerView.NO_POSITION) {
                onClick?.invoke(this.adapterPosition)
            }
        }

        menuButton.setOnClickListener {
            if (this.adapterPosition != RecyclerView.NO_POSITION) {
                onMenuClick?.invoke(this.adapterPosition)
            }
        }
    }
}
