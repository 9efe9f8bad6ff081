/*
 * Adapts ManageUsersModule.UserItem rows for a RecyclerView and optionally adds one trailing
 * loading row. Binding a user row near the end asks the listener for more data, and a tap on a row
 * is passed to the listener with its item.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder

class ManageUsersAdapter(
        private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    var items: MutableList<ManageUsersModule.UserItem> = ArrayList()
    var showLoadingSpinner = true

    /**
     * For example, 20 items with the spinner on gives 21 positions, and with it off gives 20.
     */
    override fun getItemCount() = items.size + if (showLoadingSpinner) 1 else 0

    /**
     * Only the position just after the last item is the footer, and it exists only while
     * showLoadingSpinner is true.
     */
    override fun getItemViewType(position: Int) = when {
        position == items.size -> VIEW_TYPE_LOADING
        else -> VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_USER -> {
                UserViewHolder(layoutInflater.inflate(UserViewHolder.layoutResourceId, parent, false))
            }
            else -> LoadingProgressbarViewHolder(
                    layoutInflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
        } else if (holder is UserViewHolder) {
            holder.bindForManagement(items[position]) {
                listener.onItemClick(it)
            }
            // With itemCount 21, binding positions 16 to 19 triggers loading. This happens on
            // every such bind, so the listener can be called several times per page, and with
            // under five rows every bind triggers it.
            if (position >= itemCount - 5) {
                listener.onBottomReached()
            }
        }
    }

    interface Listener {
        fun onItemClick(userItem: ManageUsersModule.UserItem)
        fun onBottomReached()
    }
}
