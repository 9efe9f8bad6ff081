/*
 * Binds a BannedGroupMember to a row in an admin's blocked-members list and forwards taps to a
 * Listener by adapter position. bind fills in the ban period, the banner's name, the member's name
 * and the avatar. It also re-attaches both click handlers and swaps the edit icon for a progress
 * bar while an action on that row runs.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class GroupAdminBlockedMemberViewHolder(itemView: View, private val listener: Listener) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onAdminBlockedUserClick(position: Int)
        fun onButtonClick(position: Int)
    }

    private val memberNameTextView = itemView.findViewById<TextView>(R.id.name_text)
    private val bannedBy = itemView.findViewById<TextView>(R.id.banned_by)
    private val bannedUntil = itemView.findViewById<TextView>(R.id.ban_until_date)
    private val editIcon = itemView.findViewById<View>(R.id.edit_icon)
    private val memberPictureImageView = itemView.findViewById<UserAvatarView>(R.id.member_avatar)
    private val memberWrapper = itemView.findViewById<View>(R.id.member_wrapper)
    private val progressView: View = itemView.findViewById(phill.app.R.id.progress_bar)

    fun bind(bannedMember: BannedGroupMember, inProgress: Boolean) {
        // A null unbanAt means a permanent ban and shows the "forever" string; otherwise
        // DateHelper turns unbanAt into period text.
        if (bannedMember.unbanAt != null)
            bannedUntil.text = DateHelper.getPeriod(bannedMember.unbanAt!!)
        else
            bannedUntil.text = App.s(R.string.group_chat_reported_messages_forever)

        bannedBy.text = App.instance.getString(R.string.by_name, bannedMember.bannerName)

        memberNameTextView.text = bannedMember.userFullName
        memberPictureImageView.load(bannedMember)

        // The handlers are set again on every bind, replacing the old ones, and they read
        // adapterPosition when tapped, not when bound.
        memberWrapper.setOnClickListener {
            listener.onAdminBlockedUserClick(adapterPosition)
        }
        editIcon.setOnClickListener {
            listener.onButtonClick(adapterPosition)
        }

        // The edit icon and the progress bar are mutually exclusive, so the edit action is not
        // offered while one is in progress.
        if (inProgress) {
            editIcon.visibility = View.GONE
            progressView.visibility = View.VISIBLE
        } else {
            editIcon.visibility = View.VISIBLE
            progressView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * This is a getter, so the layout id is read from R on each access rather than stored in a
         * field.
         */
        val layoutResourceId: Int
            get() = R.layout.group_admin_blocked_member_element
    }
}
