/*
 * Binds an ExploreItem into three text views and reports taps by adapter position; subclasses
 * reuse both.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.ExploreItem

/** An explore entry: its emoji, title and counter (hidden at zero); a tap passes the position. */
open class ExploreItemViewHolder(itemView: View, onClick: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
    private val emoji: TextView = itemView.findViewById(R.id.emoji)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val counter: TextView = itemView.findViewById(R.id.counter)

    init {
        // Taps on a row that is being removed or is not yet laid out have NO_POSITION and are
        // dropped.
        itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onClick(adapterPosition) }
    }

    fun bind(item: ExploreItem) {
        emoji.text = item.getEmoji(emoji.paint)
        title.setText(item.title)
        counter.text = item.counter.toString()
        // Counts of zero or below hide the view.
        counter.visibility = if (item.counter > 0) View.VISIBLE else View.GONE
    }
}
