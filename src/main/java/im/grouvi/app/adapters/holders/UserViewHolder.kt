/*
 * Binds one user or group member into a list row, with the name highlighted by the search text, a
 * subtitle, an avatar, an app label and a trailing image button. Each public bind method first
 * calls a private base binder, bindUser or bindGroupMember, which fills the shared views. It then
 * sets the button, progress and role views for its own mode. The views are looked up once in the
 * constructor and reused on every later bind of this holder.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.emoji.EmojiManager
import im.grouvi.app.ui.extensions.UserAvatarView
import java.util.Locale

class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * The ids found below must exist in this layout. Each field has a non-null type, so a null
         * from findViewById fails while the holder is being constructed.
         */
        const val layoutResourceId = R.layout.view_holder_user
    }

    private val userWrapper: View = itemView.findViewById(R.id.group_wrapper)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val labelTextView: TextView = itemView.findViewById(R.id.label)
    private val avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val imageButton: ImageView = itemView.findViewById(R.id.image_button)
    private val memberRoleTextView: TextView = itemView.findViewById(R.id.member_role)
    private val progressView: View = itemView.findViewById(R.id.progress_bar)

    /**
     * The spinner and the button never show together: inProgress true shows the spinner and hides
     * the button. The selected flag only picks the button icon, and a tap on the button hands the
     * user to onSecondaryClick.
     */
    fun bindForManagement(user: User,
                          searchText: String?,
                          selected: Boolean,
                          inProgress: Boolean,
                          onClick: ((User) -> Unit)? = null,
                          onSecondaryClick: ((User) -> Unit)? = null) {
        bindUser(user, searchText, onClick)

        progressView.visibility = if (inProgress) View.VISIBLE else View.GONE
        imageButton.visibility = if (!inProgress) View.VISIBLE else View.GONE
        setActionButtonImage(selected)

        imageButton.setOnClickListener {
            onSecondaryClick?.invoke(user)
        }
    }

    /**
     * The edit icon is always shown in this mode, and a tap on it passes the user to
     * onSecondaryClick.
     */
    fun bindWithEditIcon(user: User,
                         searchText: String?,
                         onClick: ((User) -> Unit)? = null,
                         onSecondaryClick: ((User) -> Unit)? = null) {
        bindUser(user, searchText, onClick)

        imageButton.visibility = View.VISIBLE
        imageButton.setImageResource(R.drawable.ic_mode_edit_blue_24dp)

        imageButton.setOnClickListener { onSecondaryClick?.invoke(user) }
    }

    /**
     * The call button appears only when contactPhone is non-empty. A tap dials
     * formattedPhoneNumber and does nothing if that value is null, even though contactPhone was
     * set.
     */
    fun bindForDisplay(
        user: User,
        searchText: String? = null,
        onClick: ((User) -> Unit)? = null
    ) {
        bindUser(user, searchText, onClick)

        if (user.contactPhone.isNullOrEmpty()) {
            imageButton.visibility = View.GONE
        } else {
            imageButton.visibility = View.VISIBLE
            imageButton.setImageResource(R.drawable.ic_call_blue_24dp)

            imageButton.setOnClickListener {
                user.formattedPhoneNumber?.let {
                    LinkClickHelper.openDialActivity(it)
                }
            }
        }
    }

    private fun bindUser(
        user: User,
        searchText: String? = null,
        onClick: ((User) -> Unit)? = null
    ) {
        // searchText may be null. In that case it goes straight to getHighlightedSpannable as the
        // text to highlight.
        titleTextView.text =
            LayoutHelper.getHighlightedSpannable(user.fullName, highlightText = searchText)
        subtitleTextView.text = user.lastSeenString

        userWrapper.setOnClickListener {
            onClick?.invoke(user)
        }

        val description = user.description
        // A non-blank description replaces the last-seen text set just above, with search
        // highlighting and emoji drawn at the subtitle's paint size.
        if (description != null && description.isNotBlank()) {
            val spannable =
                LayoutHelper.getHighlightedSpannable(description, highlightText = searchText)
            EmojiManager.replaceEmoji(spannable, subtitleTextView.paint)
            subtitleTextView.text = spannable
        }

        val currentApp = AppHelper.getAppId()
        // The label shows only for a user from a different app that also has a label. A user from
        // the current app, or one whose appLabel is null, hides it.
        if (currentApp != user.appId && user.appLabel != null) {
            labelTextView.visibility = View.VISIBLE
            labelTextView.text = user.appLabel
        } else {
            labelTextView.visibility = View.GONE
        }

        avatarImageView.load(user)
    }

    fun bindGroupMemberForManagement(
        member: GroupMember,
        searchText: String?,
        selected: Boolean,
        onClick: ((User) -> Unit)? = null,
        onSecondaryClick: ((GroupMember) -> Unit)? = null
    ) {
        bindGroupMember(member, searchText, onClick)

        // Owners and banned members get the role text in place of the button, so this row offers
        // them no add or remove action.
        memberRoleTextView.visibility =
            if (member.role.isOwner || member.banType.isBanned()) View.VISIBLE else View.GONE
        imageButton.visibility =
            if (member.role.isOwner || member.banType.isBanned()) View.GONE else View.VISIBLE

        setActionButtonImage(selected)

        imageButton.setOnClickListener {
            onSecondaryClick?.invoke(member)
        }
    }

    private fun setActionButtonImage(selected: Boolean) {
        // A selected row gets a red remove icon, and an unselected row gets a blue add-outline
        // icon.
        imageButton.setImageDrawable(
            if (selected) {
                LayoutHelper.getTintedDrawable(R.drawable.baseline_remove_circle_black_24, R.color.red)
            } else {
                LayoutHelper.getTintedDrawable(R.drawable.baseline_add_circle_outline_black_24, R.color.blue)
            }
        )
    }

    fun bindGroupMemberForDisplay(member: GroupMember, onClick: ((User) -> Unit)? = null) {
        bindGroupMember(member, null, onClick)

        // In display mode, admins also show their role text. The image button is left as it is.
        memberRoleTextView.visibility =
            if (member.role.isOwner || member.banType.isBanned() || member.role.isAdmin)
                View.VISIBLE else View.GONE
    }

    private fun bindGroupMember(
        member: GroupMember,
        searchText: String? = null,
        onClick: ((User) -> Unit)? = null
    ) {
        titleTextView.text =
            LayoutHelper.getHighlightedSpannable(member.userFullName, highlightText = searchText)

        avatarImageView.load(member)

        // The user may be null. In that case the subtitle, the click and the app label go, and only
        // the name and avatar are bound.
        member.user?.let { user ->
            subtitleTextView.visibility = View.VISIBLE
            subtitleTextView.text = user.lastSeenString
            // The last-seen text is green while the user is online, and the secondary member
            // colour otherwise.
            subtitleTextView.setTextColor(if (user.isOnline) App.c(R.color.green) else App.c(R.color.group_member_secondary_text))

            userWrapper.setOnClickListener {
                onClick?.invoke(user)
            }

            val currentApp = AppHelper.getAppId()
            if (currentApp != user.appId && user.appLabel != null) {
                labelTextView.visibility = View.VISIBLE
                labelTextView.text = user.appLabel
            } else {
                labelTextView.visibility = View.GONE
            }

        } ?: run {
            subtitleTextView.visibility = View.GONE
            // Clearing the listener stops a reused row from still sending taps to the user it
            // showed before.
            userWrapper.setOnClickListener(null)
            labelTextView.visibility = View.GONE
        }

        memberRoleTextView.text = getRoleText(member)
        // The text and colour are set on every bind. Whether the role view is visible is decided
        // by the calling bind method.
        memberRoleTextView.setTextColor(if (member.banType.isBanned()) App.c(R.color.red) else App.c(R.color.blue))
    }

    /**
     * The ban check comes first, so a banned admin or owner reads as blocked. Lowercasing with
     * Locale.ENGLISH keeps the result the same whatever the device locale's case rules are.
     * Members who are neither banned nor admin nor owner get an empty string.
     */
    private fun getRoleText(member: GroupMember): String = when {
        member.banType.isBanned() -> App.s(R.string.group_group_info_user_blocked).toLowerCase(Locale.ENGLISH)
        member.role.isAdmin || member.role.isOwner -> App.s(R.string.admin).toLowerCase(Locale.ENGLISH)
        else -> ""
    }

}
