/*
 * Loads a group's join requests once in init, then answers each one through process, which sends
 * accept or reject for that request's user. inProgress holds the user ids that have a call
 * pending, and requestsLiveEvent fires whenever it changes so rows can show this. A successful
 * answer removes the request, and removing the last one fires finishLiveEvent. Failures surface
 * through errorLiveEvent.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

/** A group's pending join requests for its admins: accepted or rejected one by one; the screen closes when none is left. */
class JoinRequestsViewModel : BaseViewModel() {
    var channel = GroupChannel()
    val requests = ArrayList<JoinRequest>()
    /** The users whose request is being answered. */
    val inProgress = HashSet<Long>()

    /**
     * Each assignment, null included, fires infoTextLiveEvent.
     */
    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }

    val requestsLiveEvent = SingleLiveEvent<Unit>()
    val finishLiveEvent = SingleLiveEvent<Unit>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val infoTextLiveEvent = SingleLiveEvent<Unit>()
    val errorLiveEvent = SingleLiveEvent<String>()

    fun init(channel: GroupChannel) {
        if (inited) return
        inited = true
        this.channel = channel
        ApiClient.service.getJoinRequests(channel.id).subscribeAsync(object : ViewModelApiSubscriber<List<JoinRequest>>() {
            override fun onSuccess(result: List<JoinRequest>) {
                requests.addAll(result)
                // null clears the info text when there are requests to show.
                infoText = if (result.isEmpty()) R.string.group_group_info_requests_none else null
            }

            override fun onNoConnection() {
                infoText = R.string.no_internet_connection
            }
        }).let { subscriptions.add(it) }
    }

    fun openUser(position: Int) {
        requests.getOrNull(position)?.let { openUserLiveEvent.value = it.user }
    }

    fun process(position: Int, accepted: Boolean) {
        val request = requests.getOrNull(position) ?: return
        val userId = request.user.id
        // add returns false for a user who is already in progress, so a second tap before the
        // answer sends nothing.
        if (!inProgress.add(userId)) return
        requestsLiveEvent.call()
        val call = if (accepted) ApiClient.service.acceptJoinRequest(channel.id, userId) else ApiClient.service.rejectJoinRequest(channel.id, userId)
        call.subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                // The request is removed by identity, not by position, because rows may have moved
                // while the call was pending.
                requests.remove(request)
                if (requests.isEmpty()) finishLiveEvent.call()
            }

            override fun onKnownError(message: String) {
                errorLiveEvent.value = message
            }

            override fun onFailure() {
                errorLiveEvent.value = App.s(R.string.group_group_info_error)
            }

            override fun onFinish() {
                // The id leaves inProgress here, not in onSuccess, so the user can be answered
                // again once this call ends.
                inProgress.remove(userId)
                requestsLiveEvent.call()
            }
        }).let { subscriptions.add(it) }
    }
}
