/*
 * Shows one header row at position 0, bound to the view model's channel, membership and media
 * count, followed by one row per member, so member i sits at position i + 1. Header actions go to
 * the listener, link taps go to linkifyListener, and member taps go to onMemberClick.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.GroupInfoViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.LinkifyTextView
import im.grouvi.app.viewmodels.GroupInfoViewModel

/** What the rows of the group info header ask for. */
interface GroupInfoAdapterListener {
    fun shareGroup()
    fun showUserRequests()
    fun showReportedUsers()
    fun onAvatarClick()
    fun showMedia()
}

/** The group info header, then the group's members. */
class GroupInfoAdapter(private val viewModel: GroupInfoViewModel,
                       private val listener: GroupInfoAdapterListener,
                       private val linkifyListener: LinkifyTextView.Listener,
                       private val onMemberClick: (User) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The extra 1 is the header, which is present even when there are no members.
     */
    override fun getItemCount() = 1 + viewModel.members.size

    override fun getItemViewType(position: Int) = if (position == 0) typeHeader else typeMember

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typeHeader) GroupInfoViewHolder(inflater.inflate(GroupInfoViewHolder.resId, parent, false), listener)
        else UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A member row reads members[position - 1] to undo the header offset; e.g. position 3
        // shows members[2].
        when (holder) {
            is GroupInfoViewHolder -> holder.bind(linkifyListener, viewModel.channel, viewModel.membership, viewModel.mediaCount)
            is UserViewHolder -> holder.bindGroupMemberForDisplay(viewModel.members[position - 1], onMemberClick)
        }
    }

    companion object {
        /**
         * View types that onCreateViewHolder uses to choose between the header holder and the
         * member holder.
         */
        private const val typeHeader = 0
        private const val typeMember = 1
    }
}
