/*
 * Header row whose optional progress bar bind shows or hides. If the layout has no bar, bind does
 * nothing.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

import phill.app.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var progressBar: View?


    init {
        progressBar = itemView.findViewById(R.id.progress_bar)
    }


    fun bind(visible: Boolean) {
        progressBar?.visibility = if(visible) View.VISIBLE else View.GONE
    }
}
