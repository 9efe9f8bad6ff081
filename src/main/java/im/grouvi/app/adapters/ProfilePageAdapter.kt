/*
 * Feeds a RecyclerView with a profile page made of one user info row at position 0, one row per
 * joined group, and a footer row at the last position. Groups are appended through addGroups and
 * the user is set through setUserInfo, and each of these redraws the whole list. Footer progress
 * and message changes write to one shared FooterElement and redraw only the footer position. Taps
 * on group rows are turned from adapter positions back into list indexes and passed to the
 * supplied listener.
 */
package im.grouvi.app.adapters

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v7.widget.RecyclerView

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.ProfileFooterViewHolder
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.ui.emoji.EmojiManager

class ProfilePageAdapter(private val groupClickListener: Listener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the footer state that ProfileFooterViewHolder.bindView reads every time the footer is
     * bound.
     */
    class FooterElement {
        var inProgress: Boolean = false
        var messageText: String? = null
    }

    interface Listener {
        fun onGroupClick(joinedGroup: JoinedGroup)
    }

    private val VIEW_TYPE_INFO = 0
    private val VIEW_TYPE_GROUP = 2
    private val VIEW_TYPE_FOOTER = 3

    private var user: User? = null
    private val joinedGroups: MutableList<JoinedGroup> = mutableListOf()

    private val footerElement = FooterElement()

    // Position 0 is the user info row, so groups start at position 1
    private fun onGroupClick(position: Int) {
        // For example, a tap at position 3 reports joinedGroups[2]. A position outside 1..size
        // would throw IndexOutOfBoundsException.
        groupClickListener.onGroupClick(joinedGroups[position - 1])
    }

    /**
     * Does not notify the RecyclerView by itself, so rows are redrawn by the notifyDataSetChanged
     * of a later addGroups or setUserInfo.
     */
    fun clear() =
            joinedGroups.clear()

    fun addGroups(joinedGroups: List<JoinedGroup>) {
        this.joinedGroups.addAll(joinedGroups)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = when {
        position == 0 -> VIEW_TYPE_INFO
        // With 3 groups, the rows are info at 0, groups at 1–3 and the footer at 4.
        joinedGroups.size + 1 == position -> VIEW_TYPE_FOOTER
        else -> VIEW_TYPE_GROUP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_INFO -> UserInfoHolder(layoutInflater
                    .inflate(R.layout.profile_info_holder, parent, false), groupClickListener)
            VIEW_TYPE_GROUP -> ChannelViewHolder(layoutInflater
                    .inflate(ChannelViewHolder.layoutResourceId, parent, false), ::onGroupClick)
            else -> ProfileFooterViewHolder(layoutInflater
                    .inflate(ProfileFooterViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserInfoHolder -> user?.let { holder.bind(it) }
            is ProfileFooterViewHolder -> holder.bindView(footerElement)
            is ChannelViewHolder -> holder.bind(
                    channel = joinedGroups[position - 1].channel,
                    hideJoinedIndicator = AppSession.getUser()?.id == user?.id,
                    first = position == 1,
                    last = position == joinedGroups.size)

        }
    }

    // One extra row for the user info and one for the footer
    override fun getItemCount() = joinedGroups.size + 2

    fun setFooterInProgress(inProgress: Boolean) {
        footerElement.inProgress = inProgress
        // Targets the footer position, size + 1, which is the same position that getItemViewType
        // treats as the footer.
        notifyItemChanged(joinedGroups.size + 1)
    }

    fun setFooterMessage(messageText: String) {
        footerElement.messageText = messageText
        notifyItemChanged(joinedGroups.size + 1)
    }

    fun setUserInfo(user: User?) {
        this.user = user
        notifyDataSetChanged()
    }

    class UserInfoHolder(view: View, var listener: Listener)
        : RecyclerView.ViewHolder(view) {

        private val userDescription: TextView = view.findViewById(R.id.user_description)
        private val userDescriptionBottomBorder: View = view
                .findViewById(R.id.user_description_bottom_border)

        fun bind(user: User) {
            // The text is set only for a non-null description, and its emoji are replaced before
            // it is shown.
            user.description?.apply {
                val string = SpannableString(this)
                EmojiManager.replaceEmoji(string, userDescription.paint)
                userDescription.text = string
            }

            // Hides the description row, and on the next line its border, for both null and empty
            // text.
            userDescription.visibility = if (user.description.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            userDescriptionBottomBorder.visibility = if (user.description.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
