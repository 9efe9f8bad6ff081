/*
 * Feeds app users to a RecyclerView and, while showLoadingSpinner is true, appends one loading row
 * after them. The view type is picked by position alone: the index equal to items.size is the
 * loading row. Binding a user row forwards its clicks to the Listener and calls onBottomReached
 * near the end of the list, which lets the listener load the next page.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.AppUserItem

import java.util.ArrayList

class ManageAppAdminsAdapter(private val listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replacing items or toggling the spinner does not notify the RecyclerView; callers must
     * trigger a notify call themselves.
     */
    var items: List<AppUserItem> = ArrayList()

    var showLoadingSpinner: Boolean = true

    override fun getItemCount(): Int {
        // Example: 20 users with the spinner shown gives 21 rows, and row 20 is the spinner.
        return items.size + if (showLoadingSpinner) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // With the spinner hidden, no position reaches items.size, so every row is a user row.
        return if (position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_USER -> {
                val v = inflater.inflate(AppUserViewHolder.layoutResourceId, parent, false)
                AppUserViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
                LoadingProgressbarViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoadingProgressbarViewHolder -> holder.bind(true)
            is AppUserViewHolder -> {
                holder.bindForManagement(
                    items[position],
                    onClick = { listener.onItemClick(it) },
                    onToggleClick = { listener.onToggleClick(it) }
                )
                // itemCount counts the spinner row. With 20 users plus the spinner (21 rows),
                // positions 16 to 19 trigger; without it, positions 15 to 19 do. Each of these
                // rows fires on every bind, so the listener must tolerate repeated calls for the
                // same page.
                if (position >= itemCount - 5) {
                    listener.onBottomReached()
                }
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    interface Listener {
        fun onBottomReached()
        fun onItemClick(position: Int)
        fun onToggleClick(position: Int)
    }
}
