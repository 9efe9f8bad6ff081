/*
 * Renders a group's info card in a list: title, optional location, member count, description,
 * avatar and a menu of rows for shared media, pending join requests and reported users. The
 * constructor builds the three menu rows in code and resolves the theme's selectable background
 * into outValue. bind reuses that background for every row it sets up, so it depends on init
 * having run first. bind is called for each channel and decides which rows show from the
 * membership counts. Clicks go back to the adapter's listener.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupInfoAdapterListener
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.GroupInfoMenuItemView
import im.grouvi.app.ui.extensions.LinkifyTextView

class GroupInfoViewHolder(view: View, val listener: GroupInfoAdapterListener) : RecyclerView.ViewHolder(view) {

    val avatarView: GroupAvatarView = view.findViewById(R.id.group_avatar_view)
    val groupTitle: TextView = view.findViewById(R.id.group_title)
    val locationText: TextView = view.findViewById(R.id.location_text_view)
    val descriptionTopLine: View = view.findViewById(R.id.description_top_line)
    val groupDescription: LinkifyTextView = view.findViewById(R.id.description_text_view)
    val shareLink: TextView = view.findViewById(R.id.share)
    val membersCount: TextView = view.findViewById(R.id.members_count)
    val menuItemsLayout = view.findViewById<LinearLayout>(R.id.menu_items_layout)


    private lateinit var spammersItemView: GroupInfoMenuItemView
    private lateinit var requestsItemView: GroupInfoMenuItemView
    private lateinit var mediaButton: GroupInfoMenuItemView
    /**
     * Filled in init and read in bind; its resourceId is the background that every menu row gets.
     */
    private lateinit var outValue: TypedValue


    init {

        val context = itemView.context
        shareLink.setOnSingleClickListener {
            listener.shareGroup()
        }
        // Clears any rows from the inflated layout so that only the rows built below appear.
        menuItemsLayout.removeAllViews()

        outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        mediaButton = GroupInfoMenuItemView(context).apply {
            setMenu(R.string.group_group_info_shared_media, 0, false, outValue.resourceId)
            menuItemsLayout.addView(this)
        }
        // Inserting at index 0 places this row above the media row.
        requestsItemView = GroupInfoMenuItemView(context).apply {
            setOnSingleClickListener { listener.showUserRequests() }
            menuItemsLayout.addView(this, 0)
        }
        // Inserted at index 0 after the requests row, so the final order is reported users,
        // requests, then media.
        spammersItemView = GroupInfoMenuItemView(context).apply {
            setOnSingleClickListener { listener.showReportedUsers() }
            menuItemsLayout.addView(this, 0)
        }
        // Both admin rows start hidden; bind reveals them only for positive counts.
        requestsItemView.visibility = View.GONE
        spammersItemView.visibility = View.GONE

    }

    fun bind(linkifyListener: LinkifyTextView.Listener,
             channel: GroupChannel,
             membership: Membership?,
             mediaCount: Int) {

        groupTitle.text = channel.getTitleSpannable(R.color.grey)
        locationText.visibility = if (channel.local) View.VISIBLE else View.GONE
        locationText.text = channel.location?.name
        membersCount.text = channel.membersCountText
        groupDescription.listener = linkifyListener
        // The description and its divider line are shown only when descriptionWithGroupAttributes
        // is neither null nor empty.
        groupDescription.text = if (channel.descriptionWithGroupAttributes.isNullOrEmpty())
            App.s(R.string.no_description) else channel.descriptionWithGroupAttributes
        groupDescription.visibility = if (channel.descriptionWithGroupAttributes.isNullOrEmpty()) View.GONE else View.VISIBLE
        descriptionTopLine.visibility = groupDescription.visibility
        // A tap on the avatar reaches the listener only when the channel has a non-empty
        // avatarThumb.
        avatarView.loadWithClickListener(channel, View.OnClickListener {
            if (!TextUtils.isEmpty(channel.avatarThumb)) {
                this.listener.onAvatarClick()
            }
        })
        // Rows appear only for a non-deleted channel with a membership and a positive count. For
        // example, requestsCount 3 and spammersCount 0 shows only the requests row.
        if (!channel.deleted && membership != null) {
            requestsItemView.setMenu(R.string.group_group_info_pending_request, membership.requestsCount, true, outValue.resourceId)
            spammersItemView.setMenu(R.string.group_group_info_reported_users_title, membership.spammersCount, true, outValue.resourceId)

            requestsItemView.visibility = if (membership.requestsCount > 0) View.VISIBLE else View.GONE
            spammersItemView.visibility = if (membership.spammersCount > 0) View.VISIBLE else View.GONE

        } else {
            requestsItemView.visibility = View.GONE
            spammersItemView.visibility = View.GONE
        }
        // With zero media, the row shows no count and takes no click.
        mediaButton.setMenu(R.string.group_group_info_shared_media, mediaCount, false, outValue.resourceId)
        // The listener is set or cleared on every bind because the holder is recycled. Otherwise a
        // previous channel's click handler would stay on the row.
        if (mediaCount > 0) {
            mediaButton.setOnSingleClickListener { listener.showMedia() }
        } else mediaButton.setOnClickListener(null)
    }


    /**
     * Gives the adapter the layout to inflate for this holder.
     */
    companion object Layout {
        val resId = R.layout.group_info_view_holder
    }
}
