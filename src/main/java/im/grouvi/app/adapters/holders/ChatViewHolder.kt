package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

/** A chat row: a message or an event view, bound by its ChatItem. */
class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view)
