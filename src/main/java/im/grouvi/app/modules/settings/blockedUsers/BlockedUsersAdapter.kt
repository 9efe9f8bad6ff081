/*
 * Lists blocked users in a RecyclerView with an optional loading row after the last user, and
 * forwards row taps, menu taps and a near-the-end paging signal to a Listener. items and
 * showLoadingSpinner are plain vars that make no notify call, so whoever changes them has to
 * notify the adapter.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUserItem

class BlockedUsersAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    interface Listener {
        fun onItemClick(position: Int)
        fun onMenuClick(position: Int)
        fun onBottomReached()
    }

    var items: List<BlockedUserItem> = arrayListOf()
    var showLoadingSpinner: Boolean = true

    override fun getItemCount(): Int {
        // The spinner row sits at index items.size; with 3 users and the spinner on, the count is
        // 4 and position 3 is the loading row.
        return items.size + if (showLoadingSpinner) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // With the spinner off, no position reaches items.size, so every row is a user row.
        return if (position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_USER) {
            BlockedUserViewHolder(inflater.inflate(BlockedUserViewHolder.layoutResourceId, parent, false))
        } else {
            LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
        }
        else if (holder is BlockedUserViewHolder) {
            holder.bindForManagement(items[position], { listener.onItemClick(it) }, { listener.onMenuClick(it) })
            // With 20 users plus the spinner, itemCount is 21, so binding any position from 16 on
            // calls onBottomReached; this fires again on every such bind, so the listener may get
            // several calls for one page.
            if (position >= itemCount - 5) {
                listener.onBottomReached()
            }
        }
    }
}
