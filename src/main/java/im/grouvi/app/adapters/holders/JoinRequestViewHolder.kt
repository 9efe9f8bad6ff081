/*
 * Shows one pending join request: the user's avatar and name, when the request was made, and
 * accept and reject buttons. Clicks are wired once in init and pass the position to callbacks the
 * adapter supplies. The adapter then maps the position back to its request. bindView replaces the
 * buttons with a progress indicator while the request is being processed.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class JoinRequestViewHolder(itemView: View,
                            private val onUserClick: (position: Int) -> Unit,
                            private val onProcess: (position: Int, accepted: Boolean) -> Unit)
    : RecyclerView.ViewHolder(itemView) {

    private val userWrapper: View = itemView.findViewById(R.id.group_wrapper)
    private val userAvatarView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val userNameTextView: TextView = itemView.findViewById(phill.app.R.id.username)
    private val subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val acceptButton: ImageView = itemView.findViewById(R.id.accept_button)
    private val rejectButton: ImageView = itemView.findViewById(R.id.reject_button)
    private val progressView: View = itemView.findViewById(phill.app.R.id.progress_bar)

    init {
        // adapterPosition is read at click time, so it reflects the row's current place after
        // items move. It is RecyclerView.NO_POSITION (-1) if the row is no longer bound to an
        // adapter item.
        acceptButton.setOnClickListener {
            onProcess(adapterPosition, true)
        }
        rejectButton.setOnClickListener {
            onProcess(adapterPosition, false)
        }
        userWrapper.setOnClickListener {
            onUserClick(adapterPosition)
        }
    }

    fun bindView(request: JoinRequest, inProgress: Boolean) {
        userNameTextView.text = request.user.fullName
        userAvatarView.load(request.user)
        // When requestedAt is null, the subtitle is set to null and shows no text.
        subtitleTextView.text = request.requestedAt?.let { DateHelper.getFormattedDateForLastSeen(it) }
        // While inProgress is true, both buttons are hidden and only the progress view shows, so
        // no further accept or reject tap can be made for that row.
        acceptButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        rejectButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        progressView.visibility = if (!inProgress) View.GONE else View.VISIBLE
    }

    companion object {
        val layoutResourceId: Int = R.layout.view_holder_join_request
    }
}
