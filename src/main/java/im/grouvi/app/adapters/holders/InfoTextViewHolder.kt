/*
 * Row that shows one piece of text. The adapter inflates layoutResourceId and passes the string to
 * show to bindView.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import phill.app.R

class InfoTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val infoText : TextView

    init {
        infoText = itemView.findViewById<View>(R.id.info_text) as TextView
    }

    fun bindView(restrictionText: String) {
        infoText.text = restrictionText
    }

    companion object {
        val layoutResourceId: Int
            get() = im.grouvi.app.R.layout.info_text_element
    }
}
