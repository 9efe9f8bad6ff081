/*
 * Binds the view model's chat items to message or event views, taking each row's view type and id
 * from the item's cache. Each bind tells the item whether it is highlighted and whether it should
 * use a smaller margin. A small margin applies when the item follows a message from the same
 * sender within five minutes, or follows an event on the same day. highlightPosition sets a
 * pending serial that is cleared on the matching bind, so the highlight shows only once. Message
 * views are unbound when recycled.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.ChatViewHolder
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.EventMessage
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView
import im.grouvi.app.viewmodels.AbstractMessagesViewModel

open class MessagesAdapter(private val viewModel: AbstractMessagesViewModel,
                           private val viewListener: ChatItem.ViewListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val viewTypeMessage = 1
        const val viewTypeEvent = 2
    }

    /**
     * Serial of the message to highlight on its next bind; null when no highlight is pending.
     */
    private var highlightSerial: Long? = null

    override fun getItemViewType(position: Int): Int {
        // Any value other than viewTypeMessage makes onCreateViewHolder build an event view.
        return viewModel.items[position].cache.viewType
    }

    override fun getItemCount() : Int{
        return viewModel.items.size
    }

    override fun getItemId(position: Int): Long {
        // RecyclerView consults this only when stable ids are enabled.
        return viewModel.items[position].cache.itemId
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        return if (viewType == viewTypeMessage) {
            ChatViewHolder(ChatMessageView(viewGroup.context))
        }
        else {
            ChatViewHolder(EventMessageView(viewGroup.context))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val view = viewHolder.itemView

        // Only the two view kinds this adapter creates are bound.
        if (view is ChatMessageView || view is EventMessageView) {
            viewModel.items[position].bindView(view,
                    isHighlight = isHighlight(viewModel.items[position].message.serial),
                    isSmallMargin = isSmallMargin(position),
                    userInfoHidden = viewModel.userInfoHidden,
                    messageListener = viewModel,
                    viewListener = viewListener)
        }
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)

        val view = viewHolder.itemView

        // Only message views are unbound; event views need no cleanup here.
        if (view is ChatMessageView) {
            view.unbind()
        }
    }

    /**
     * Consumes the pending highlight: a match returns true once and resets the serial, so later
     * rebinds of the same message show it unhighlighted.
     */
    private fun isHighlight(messageSerial: Long) : Boolean {
        return if (highlightSerial != null && highlightSerial == messageSerial) {
            highlightSerial = null
            true
        }
        else {
            false
        }
    }

    fun highlightPosition(position: Int) {
        highlightSerial = viewModel.items[position].message.serial
        notifyItemChanged(position)
    }

    /**
     * Example: a content message from the same user as the one before it, created within five
     * minutes, gets a small margin. A content message after an event is compared against a null
     * user id.
     */
    private fun isSmallMargin(position: Int) : Boolean {
        if (position>0) {
            val message = viewModel.items[position].message
            val prevMessage = viewModel.items[position - 1].message

            if (message is ContentMessage) {
                val userId = message.userUniqueId
                val prevUserId = if (prevMessage is ContentMessage) prevMessage.userUniqueId else null

                if (userId == prevUserId && DateHelper.withinFiveMinutes(message.createdAt, prevMessage.createdAt))
                    return true
            }

            // Two consecutive events on the same day also get a small margin; the first item
            // always keeps the normal margin.
            if (message is EventMessage && prevMessage is EventMessage
                    && DateHelper.isSameDay(prevMessage.createdAt, message.createdAt))
                return true
        }

        return false
    }
}
