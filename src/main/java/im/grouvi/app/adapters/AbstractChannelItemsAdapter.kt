/*
 * Maps list positions onto the view model: the defined items come first, then the items, and
 * itemAt resolves either. Each position's section id (0 app group, 1 pinned, 2 chats) picks both
 * its sticky header text and whether the row draws a divider.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelItemViewHolder
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel

/**
 * The rows of a chat list tab under sticky section headers: the app's group, pinned chats, the
 * other chats.
 */
open class AbstractChannelItemsAdapter(private val viewModel: AbstractChannelItemsViewModel)
    : RecyclerView.Adapter<ChannelItemViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Indexed by header id, so the order must match the ids that getHeaderId returns.
     */
    private val headers = intArrayOf(R.string.channel_items_header_app_group, R.string.channel_items_header_pinned, R.string.channel_items_header_chats)

    override fun getItemCount() = viewModel.definedItems.size + viewModel.items.size

    override fun getItemId(position: Int) = viewModel.itemAt(position).channel.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelItemViewHolder(
        LayoutInflater.from(parent.context).inflate(ChannelItemViewHolder.contentResourceId, parent, false),
        viewModel::onItemClick, viewModel::onItemLongClick)

    /** The last row of a section has no divider. */
    override fun onBindViewHolder(holder: ChannelItemViewHolder, position: Int) =
        holder.bind(viewModel.itemAt(position), position == itemCount - 1 || getHeaderId(position + 1) != getHeaderId(position), "")

    /**
     * The sticky header library starts a new header wherever neighbouring ids differ, so pinned
     * items must come before unpinned ones to form one section.
     */
    override fun getHeaderId(position: Int) = when {
        position < viewModel.definedItems.size -> 0L
        // Example: with 1 defined item, pinned position 1 gives 1 and unpinned position 2 gives 2,
        // so position 1 ends its section and draws no divider.
        viewModel.itemAt(position).membership.pinned -> 1L
        else -> 2L
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.view_holder_channel_items_header, parent, false)) {}

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder.itemView as TextView).setText(headers[getHeaderId(position).toInt()])
}
