/*
 * Extends the member pager with the session user's membership and a one-time fetch of the group's
 * media messages. init stores the membership, hands the channel to the base init, then searches
 * the channel for image and video messages, page 1, up to mediaLimit; on success it swaps the list
 * and fires changedLiveEvent so mediaCount and mediaParams are read again. Reports are fetched
 * only when loadReports is called and arrive through reportsLiveEvent.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Report
import im.grouvi.app.ui.SingleLiveEvent

/** A group's info: the group, the session user's membership, its members a page at a time, its shared photos and videos. */
class GroupInfoViewModel : GroupMembersPageViewModel<GroupMember>() {
    /**
     * When null, isManager is false.
     */
    var membership: Membership? = null
    private var mediaMessages = listOf<ContentMessage>()

    val reportsLiveEvent = SingleLiveEvent<List<Report>>()

    /** The owner and admins manage the group. */
    val isManager get() = membership?.role?.let { it.isOwner || it.isAdmin } == true
    /**
     * Counts attachments, not messages: three messages with 2, 1 and 4 give 7.
     */
    val mediaCount get() = mediaMessages.sumOf { it.mediaAttachments().size }
    /** All the shared photos and videos, newest first. */
    val mediaParams get() = mediaMessages.firstOrNull()?.let { MediaViewParams(it, mediaMessages.flatMap { m -> m.mediaAttachments() }, false, 0) }

    override fun pageRequest(page: Int, limit: Int) = ApiClient.service.getGroupMembers(channel.id, null, page, limit)

    fun init(channel: GroupChannel, membership: Membership?) {
        if (inited) return
        this.membership = membership
        init(channel)
        ApiClient.service.searchChannelMessages(channel.id, null, ExploreItem.ImageFilter(0).filters + ExploreItem.VideoFilter(0).filters, null, 1, mediaLimit)
                .subscribeAsync(object : ViewModelApiSubscriber<List<ContentMessage>>() {
                    override fun onSuccess(result: List<ContentMessage>) {
                        mediaMessages = result
                        changedLiveEvent.call()
                    }
                }).let { subscriptions.add(it) }
    }

    /**
     * Each call starts a new request; nothing here drops an earlier one.
     */
    fun loadReports() {
        ApiClient.service.getGroupReports(channel.id).subscribeAsync(object : ViewModelApiSubscriber<List<Report>>() {
            override fun onSuccess(result: List<Report>) {
                reportsLiveEvent.value = result
            }
        }).let { subscriptions.add(it) }
    }

    companion object {
        /**
         * Caps messages, not attachments, so mediaCount can exceed 100.
         */
        const val mediaLimit = 100
    }
}
