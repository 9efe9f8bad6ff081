/*
 * Renders one channel row in a share-target list. The row looks different for group and direct
 * channels, and a checkbox appears only in multi-select mode. Taps on the row or the checkbox both
 * go to onClick, which passes adapterPosition to the Listener. The checked state comes in through
 * bindView, so the adapter owns the selection and rebinds the row to show changes.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.rey.material.widget.CheckBox
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class ShareMembershipItemViewHolder(itemView: View, private val listener: Listener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    interface Listener {
        fun onChannelClick(position: Int)
    }

    private val groupTitleTextView: TextView = itemView.findViewById(R.id.title)
    private val groupSubtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val groupAvatarImage: GroupAvatarView = itemView.findViewById(R.id.group_avatar)
    private val userAvatarImage: UserAvatarView = itemView.findViewById(R.id.user_avatar)
    private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

    init {
        itemView.setOnClickListener(this)
        checkBox.setOnClickListener(this)
        // This must follow setOnClickListener, which turns clickable back on. Otherwise the
        // checkbox would take taps and toggle itself apart from the adapter's state.
        checkBox.isClickable = false

    }


    fun bindView(channel: Channel, multiSelect: Boolean, checked: Boolean) {
        checkBox.visibility = if (multiSelect) View.VISIBLE else View.GONE
        // The checkbox is only touched when its state differs. setCheckedImmediately updates it in
        // place on rebind.
        if (checked != checkBox.isChecked) {
            checkBox.setCheckedImmediately(checked)
        }

        groupTitleTextView.text = channel.getTitleSpannable(R.color.grey)
        if (channel is GroupChannel) {
            groupSubtitleTextView.visibility = View.VISIBLE
            var s = ""
            // The subtitle starts with a location prefix only for local groups whose location has
            // a non-empty name. For example, name "Berlin" gives "Berlin. " followed by the plural
            // members text for membersCount. Any other group gets the members text alone.
            if (channel.local) {
                val location = channel.location
                if (location != null) {
                    val name = location.name
                    if (name != null && name.length > 0) {
                        s = name + ". "
                    }
                }
            }

            groupSubtitleTextView.text = s + App.sp(R.plurals.group_channel_n_members, channel.membersCount)
            groupAvatarImage.loadThumb(channel)
            groupAvatarImage.visibility = View.VISIBLE
            userAvatarImage.visibility = View.GONE
        } else {
            groupSubtitleTextView.visibility = View.GONE
            // Any channel that is not a GroupChannel is cast to DirectChannel; another Channel
            // subtype would throw ClassCastException here.
            userAvatarImage.load((channel as DirectChannel).user)
            userAvatarImage.visibility = View.VISIBLE
            groupAvatarImage.visibility = View.GONE
        }


    }


    override fun onClick(v: View) {
        listener.onChannelClick(adapterPosition)
    }


    companion object {
        /**
         * The getter returns the same layout id on every access.
         */
        val layoutResourceId: Int
            get() = R.layout.view_holder_search_channel
    }
}
