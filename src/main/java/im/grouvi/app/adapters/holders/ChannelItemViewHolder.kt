/*
 * Renders one channel row, group or direct, from a ChannelItem and reports clicks by adapter
 * position to the optional callbacks given at construction. bind resets the views it may change,
 * because recycled holders keep the previous row's state. It then picks the subtitle from a fixed
 * priority order: ban, deletion, significant text, group replies, group management notices, last
 * message preview, and finally an empty-chat text. The unread counter, pin icon, date highlight
 * and avatar are then derived from the same membership and channel.
 */
package im.grouvi.app.adapters.holders

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class ChannelItemViewHolder(convertView: View,
                            private val onClick: ((position: Int) -> Unit)? = null,
                            private val onLongClick: ((position: Int) -> Unit)? = null)

    : RecyclerView.ViewHolder(convertView), View.OnClickListener, View.OnLongClickListener {

    private val groupAvatarView = convertView.findViewById<GroupAvatarView>(R.id.group_avatar_view)
    private val userAvatarView = convertView.findViewById<UserAvatarView>(R.id.user_avatar_view)
    private val title = convertView.findViewById<TextView>(R.id.title)
    private val userName = convertView.findViewById<TextView>(R.id.user_name)
    private val subtitle = convertView.findViewById<TextView>(R.id.subtitle)
    private val date = convertView.findViewById<TextView>(R.id.date)
    private val counter = convertView.findViewById<TextView>(R.id.counter)
    private val muteIcon = convertView.findViewById<View>(R.id.mute_icon)
    private val itemDivider = convertView.findViewById<View>(R.id.item_divider)
    private val pinnedIcon = convertView.findViewById<View>(R.id.pinned_icon)

    companion object {
        // Layout that adapters inflate before constructing this holder; the ids looked up in the
        // field initialisers are expected in it.
        val contentResourceId = R.layout.view_holder_channel_item

        private val NORMAL_ALPHA = 1.0f
        private val MUTED_ALPHA = 0.55f
    }

    init {
        convertView.setOnSingleClickListener(this)
        convertView.setOnLongClickListener(this)
    }

    fun bind(channelItem: ChannelItem, hideItemDivider: Boolean, searchTerm: String) {
        val membership = channelItem.membership
        val channel = channelItem.channel
        val lastMessage = channelItem.lastMessage

        val muted = membership.muted
        muteIcon.visibility = if (muted) View.VISIBLE else View.GONE
        itemDivider.visibility = if (hideItemDivider) View.GONE else View.VISIBLE

        // The sender prefix is hidden and the subtitle colour reset to grey on every bind, because
        // only some branches below set them. Without this, a recycled holder would keep another
        // channel's values. The last-message branch relies on this grey.
        userName.visibility = View.GONE
        title.text = TextHelper.getHighlightedSearchTerm(channel.getTitleSpannable(R.color.grey), searchTerm)
        userName.alpha = if (muted) MUTED_ALPHA else NORMAL_ALPHA
        subtitle.alpha = if (muted) MUTED_ALPHA else NORMAL_ALPHA
        subtitle.setTextColor(App.c(R.color.grey))

        // Branches run in priority order and the first match wins. A banned member therefore sees
        // the blocked text even in a deleted channel or one with unread replies.
        if (membership.banType.isBanned) {
            subtitle.setText(R.string.group_chat_you_are_blocked)
            subtitle.setTextColor(App.c(R.color.red))
        } else if (channel.deleted) {
            subtitle.setText(if (channel is GroupChannel) R.string.group_preview_deleted_group
            else R.string.group_preview_deleted_users)
            subtitle.setTextColor(App.c(R.color.red))
        } else if (!channelItem.significantText.isBlank()) {
            subtitle.text = channelItem.significantText
            subtitle.setTextColor(App.c(R.color.red))
        } else if (channel is GroupChannel && channelItem.unreadCount > 0 && membership.repliesCount > 0) {
            subtitle.text = App.sp(R.plurals.group_n_replies, membership.repliesCount)
            subtitle.setTextColor(if (muted) App.c(R.color.grey) else App.c(R.color.blue))
        } else if (channel is GroupChannel && membership.spammersCount + membership.requestsCount > 0) {
            subtitle.text = membership.managementText
            subtitle.setTextColor(if (muted) App.c(R.color.grey) else App.c(R.color.blue))
        } else if (lastMessage != null) {
            subtitle.text = lastMessage.getPreviewTextSpannable(R.color.grey, R.color.steel_grey, subtitle.paint)
            // The sender prefix appears only for other people's messages in group channels that
            // have a non-empty preview name.
            if (!lastMessage.isMine && channel is GroupChannel && !lastMessage.previewUserName.isNullOrEmpty()) {
                userName.visibility = View.VISIBLE
                userName.text = "${lastMessage.previewUserName}: "
            }
        } else {
            subtitle.setText(R.string.group_no_messages_yet)
            subtitle.setTextColor(App.c(R.color.membership_subtext_empty))
        }

        // Banned members never get a counter, even when they have unread messages.
        if (channelItem.unreadCount > 0 && !membership.banType.isBanned) {
            counter.visibility = View.VISIBLE
            // The badge is capped: 100 unread shows "99+", while 42 shows "42".
            counter.text = if (channelItem.unreadCount > 99) "99+" else channelItem.unreadCount.toString()
            // The date is highlighted only for unread, unmuted channels that are not mandatory
            // groups.
            date.isActivated = !muted && !(channel is GroupChannel && channel.privacy.isMandatory)
        } else {
            counter.visibility = View.GONE
            date.isActivated = false
        }

        // Mandatory groups use their own counter background, whether or not the counter is
        // visible.
        val counterBackgroundId =
                if (channel is GroupChannel && channel.privacy.isMandatory) R.drawable.mandatory_groups_new_messages_counter_bg
                else R.drawable.icon_group_unread_messages

        counter.background = ContextCompat.getDrawable(App.context, counterBackgroundId)
        counter.isActivated = !muted
        date.text = DateHelper.getFormattedShortDateForChannelItem(channelItem.sortDate)
        // The pinned icon and the counter never show together; the counter takes precedence.
        pinnedIcon.visibility = if (membership.pinned && counter.visibility != View.VISIBLE) View.VISIBLE else View.GONE

        // At most one avatar view is shown, chosen by channel type; a channel of any other type
        // hides both and loads neither.
        groupAvatarView.visibility = if (channel is GroupChannel) View.VISIBLE else View.GONE
        userAvatarView.visibility = if (channel is DirectChannel) View.VISIBLE else View.GONE
        if (channel is GroupChannel) {
            groupAvatarView.loadThumb(channel)
        } else if (channel is DirectChannel) {
            userAvatarView.load(channel.user)
        }
    }

    override fun onClick(v: View) {
        // NO_POSITION means the holder has no current adapter position, for example during
        // removal, so the tap is dropped.
        if (adapterPosition != RecyclerView.NO_POSITION) onClick?.invoke(adapterPosition)
    }

    /**
     * Returns true, consuming the long press, whenever the position is valid, even if no
     * long-click callback was given. Otherwise it returns false, which lets the event pass on.
     */
    override fun onLongClick(v: View) =
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onLongClick?.invoke(adapterPosition)
                true
            } else false
}
