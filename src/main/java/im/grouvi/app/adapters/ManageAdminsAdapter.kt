/*
 * Shows a group's members for admin management, followed by a loading row while the data says more
 * members remain. Data is replaced as a whole through setData, and a single member can be
 * refreshed in place through invalidateMemberView. Binding a member row near the end of the list
 * asks the listener for more. Row taps open the user's profile, and secondary taps toggle the
 * admin role.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.entity.User
import im.grouvi.app.ui.activities.ManageAdminsViewModel

class ManageAdminsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onToggleAdmin(member: GroupMember)
        fun onOpenProfile(user: User)
        fun onBottomReached()
    }

    companion object {

        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Starts empty, not fully loaded and without a search term, so the list shows only the loading
     * row until setData is called.
     */
    private var data : ManageAdminsViewModel.MembersData = ManageAdminsViewModel.MembersData(ArrayList(), false, null)

    fun setData(data: ManageAdminsViewModel.MembersData) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The only position past the members is the trailing loading row, which exists only while
        // not all members are loaded.
        return if (position == data.members.size) VIEW_TYPE_LOADING else VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_USER) {
            UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
        } else {
            LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserViewHolder -> {
                // A member is shown as selected exactly when its role is ADMIN.
                holder.bindGroupMemberForManagement(
                        member = data.members[position],
                        searchText = data.searchTerm,
                        selected = data.members[position].role == MembershipRole.ADMIN,
                        onClick = { user -> listener.onOpenProfile(user) },
                        onSecondaryClick = { member -> listener.onToggleAdmin(member) }
                )

                // Requests more data once a row within the last five items is bound. Example: with
                // 20 members plus the loading row, itemCount is 21, so binding position 16 or
                // later triggers it. It fires on every such bind, so the listener must tolerate
                // repeated calls.
                if (position >= itemCount - 5) {
                    listener.onBottomReached()
                }
            }
            is LoadingProgressbarViewHolder -> holder.bind(true)
        }

    }

    override fun getItemCount(): Int {
        // The extra one is the loading row.
        return data.members.size + if (data.allLoaded) 0 else 1
    }

    fun invalidateMemberView(member: GroupMember) {
        // The member is looked up by equality, and a member not in the list is ignored. The found
        // entry is replaced with the passed instance so the rebound row shows its new state.
        val idx = data.members.indexOf(member)
        if (idx < 0) return
        data.members[idx] = member
        notifyItemChanged(idx)
    }
}
