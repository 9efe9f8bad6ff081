package im.grouvi.app.adapters.holders

import android.view.View

/** A message search filter: its emoji and title; a tap passes the position. */
class ChatFilterItemViewHolder(itemView: View, onClick: (Int) -> Unit) : ExploreItemViewHolder(itemView, onClick) {
    companion object
}
