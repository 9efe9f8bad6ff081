package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.adapters.ProfilePageAdapter

/** The last row of a profile: a spinner while the groups load, and a message once there is one. */
class ProfileFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val progressBar: View = view.findViewById(R.id.progress_bar)
    private val messageTextView: TextView = view.findViewById(R.id.footer_message)

    fun bindView(footer: ProfilePageAdapter.FooterElement) {
        progressBar.visibility = if (footer.inProgress) View.VISIBLE else View.GONE
        messageTextView.visibility = if (footer.messageText.isNullOrEmpty()) View.GONE else View.VISIBLE
        messageTextView.text = footer.messageText
    }

    companion object {
        val layoutResourceId = R.layout.view_holder_profile_footer
    }
}
