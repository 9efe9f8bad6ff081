package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.ViewGroup

import im.grouvi.app.entity.ChatItem
import im.grouvi.app.viewmodels.FilteredMessagesViewModel

/** Messages drawn as in the chat; a tap anywhere on a row picks its message. */
class FilteredMessagesAdapter(private val viewModel: FilteredMessagesViewModel, viewListener: ChatItem.ViewListener)
    : MessagesAdapter(viewModel, viewListener) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            super.onCreateViewHolder(viewGroup, viewType).also { holder ->
                // The row takes the whole touch: a scroll is taken by the list, a tap lifts here.
                holder.itemView.setOnTouchListener { v, event -> if (event.action == MotionEvent.ACTION_UP) v.performClick(); true }
                holder.itemView.setOnClickListener { viewModel.onMessageClick(holder.adapterPosition) }
            }
}
