/*
 * Binds a GroupChannel to a recycled channel list row through three bind overloads, each meant for
 * a different screen. Each overload first calls bindChannel, which sets the title, the member and
 * location subtitle, the app label and the avatar. It then sets only its own extra views: the
 * joined indicator, the first/last spacing and borders, or a progress bar with an add/remove
 * button. The click callbacks are wired once in init and read adapterPosition at click time, so
 * they follow the row after it is rebound or moved.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.GroupAvatarView

/**
 * onSecondaryClick is optional; when it is null, taps on the image button do nothing.
 */
class ChannelViewHolder(
    itemView: View,
    private val onClick: (position: Int) -> Unit,
    private val onSecondaryClick: ((position: Int) -> Unit)? = null
) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onClick(position: Int)
    }

    private var channelWrapper: View = itemView.findViewById(R.id.channel_wrapper)
    private var titleTextView: TextView = itemView.findViewById(R.id.title)
    private var subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private var labelTextView: TextView = itemView.findViewById(R.id.label)
    private var avatarImageView: GroupAvatarView = itemView.findViewById(R.id.avatar)
    private var joinedIndicator: View = itemView.findViewById(R.id.joined_indicator)
    private val imageButton: ImageView = itemView.findViewById(R.id.image_button)
    private val progressView: View = itemView.findViewById(phill.app.R.id.progress_bar)
    private val topSpaceView: View = itemView.findViewById(R.id.top_space)
    private val bottomHalfBorder: View = itemView.findViewById(R.id.bottom_half_border)
    private val bottomFullBorder: View = itemView.findViewById(R.id.bottom_full_border)

    init {
        channelWrapper.setOnSingleClickListener {
            onClick(adapterPosition)
        }
        imageButton.setOnSingleClickListener {
            onSecondaryClick?.invoke(adapterPosition)
        }
    }

    fun bind(channel: GroupChannel, searchText: String? = null) {
        bindChannel(channel, searchText)
        // The joined state comes from AppSession for the channel id, so the indicator shows only
        // for channels the session user has joined.
        joinedIndicator.visibility = if (AppSession.isUserJoinedTo(channel.id)) View.VISIBLE else View.GONE
    }

    fun bind(channel: GroupChannel, hideJoinedIndicator: Boolean, first: Boolean, last: Boolean) {
        bindChannel(channel)
        // When hideJoinedIndicator is true, this overload leaves the indicator's visibility as it
        // already was.
        if (!hideJoinedIndicator)
            joinedIndicator.visibility = if (AppSession.isUserJoinedTo(channel.id)) View.VISIBLE else View.GONE

        // Only the first row gets the top spacer. Exactly one bottom border shows: the last row
        // gets the full border and every other row gets the half border.
        topSpaceView.visibility = if (first) View.VISIBLE else View.GONE
        bottomFullBorder.visibility = if (last) View.VISIBLE else View.GONE
        bottomHalfBorder.visibility = if (last) View.GONE else View.VISIBLE
    }

    fun bind(channel: GroupChannel, selected: Boolean, inProgress: Boolean) {
        bindChannel(channel)
        // The progress bar and the image button swap places, so while inProgress is true the
        // button is hidden and cannot be tapped.
        progressView.visibility = if (inProgress) View.VISIBLE else View.GONE
        imageButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        // A selected channel shows a red remove icon and an unselected one shows a blue add
        // outline, both tinted through LayoutHelper.
        imageButton.setImageDrawable(
            if (selected) LayoutHelper.getTintedDrawable(R.drawable.baseline_remove_circle_black_24, R.color.red)
            else LayoutHelper.getTintedDrawable(R.drawable.baseline_add_circle_outline_black_24, R.color.blue)
        )
    }

    private fun bindChannel(channel: GroupChannel, textToHighlight: String? = null) {
        // Only the first bind overload passes highlight text (its searchText); the other overloads
        // leave it null.
        titleTextView.text = LayoutHelper.getHighlightedSpannable(channel.getTitleSpannable(R.color.grey), textToHighlight)
        subtitleTextView.text = channel.membersCountAndLocationInfoText
        val appId = AppHelper.getAppId()
        // The label shows only for a channel from another app that has a label. For example, a
        // different appId with a non-null appLabel shows it, while a matching appId or a null
        // label sets it to GONE, so a recycled row never keeps an old label.
        if (appId != channel.appId) {
            if (channel.appLabel != null) {
                labelTextView.visibility = View.VISIBLE
                labelTextView.text = channel.appLabel
            } else {
                labelTextView.visibility = View.GONE
            }
        } else {
            labelTextView.visibility = View.GONE
        }

        avatarImageView.loadThumb(channel)
    }

    companion object {
        /**
         * The layout the adapter should inflate for this holder.
         */
        val layoutResourceId = R.layout.view_holder_channel
    }
}
