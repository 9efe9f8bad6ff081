/*
 * Reads every row from the view model's requests. Holders call back into the view model to open a
 * user or to accept or reject the request at a position.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.JoinRequestViewHolder
import im.grouvi.app.viewmodels.JoinRequestsViewModel

/** The pending join requests, each with accept and reject, or a spinner while it is answered. */
class JoinRequestsAdapter(private val viewModel: JoinRequestsViewModel) : RecyclerView.Adapter<JoinRequestViewHolder>() {
    override fun getItemCount() = viewModel.requests.size

    override fun getItemId(position: Int) = viewModel.requests[position].user.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = JoinRequestViewHolder(
            LayoutInflater.from(parent.context).inflate(JoinRequestViewHolder.layoutResourceId, parent, false),
            { viewModel.openUser(it) }, { position, accepted -> viewModel.process(position, accepted) })

    override fun onBindViewHolder(holder: JoinRequestViewHolder, position: Int) {
        val request = viewModel.requests[position]
        // Progress is keyed by user id, not position, so the spinner stays with its request when
        // rows above it are removed.
        holder.bindView(request, request.user.id in viewModel.inProgress)
    }
}
