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
class GroupInfoViewModel : BaseViewModel() {
    lateinit var channel: GroupChannel
    var membership: Membership? = null
    val members = ArrayList<GroupMember>()
    private var mediaMessages = listOf<ContentMessage>()
    private var page = 1
    private var loading = false
    private var allLoaded = false

    val changedLiveEvent = SingleLiveEvent<Unit>()
    val reportsLiveEvent = SingleLiveEvent<List<Report>>()

    /** The owner and admins manage the group. */
    val isManager get() = membership?.role?.let { it.isOwner || it.isAdmin } == true
    val mediaCount get() = mediaMessages.sumOf { it.mediaAttachments().size }
    /** All the shared photos and videos, newest first. */
    val mediaParams get() = mediaMessages.firstOrNull()?.let { MediaViewParams(it, mediaMessages.flatMap { m -> m.mediaAttachments() }, false, 0) }

    fun init(channel: GroupChannel, membership: Membership?) {
        if (inited) return
        inited = true
        this.channel = channel
        this.membership = membership
        loadMore()
        ApiClient.service.searchChannelMessages(channel.id, null, ExploreItem.ImageFilter(0).filters + ExploreItem.VideoFilter(0).filters, null, 1, mediaLimit)
                .subscribeAsync(object : ViewModelApiSubscriber<List<ContentMessage>>() {
                    override fun onSuccess(result: List<ContentMessage>) {
                        mediaMessages = result
                        changedLiveEvent.call()
                    }
                }).let { subscriptions.add(it) }
    }

    fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        ApiClient.service.getGroupMembers(channel.id, null, page, pageLimit).subscribeAsync(object : ViewModelApiSubscriber<List<GroupMember>>() {
            override fun onSuccess(result: List<GroupMember>) {
                allLoaded = result.size < pageLimit
                page++
                members.addAll(result)
                changedLiveEvent.call()
            }

            override fun onFinish() {
                loading = false
            }
        }).let { subscriptions.add(it) }
    }

    fun loadReports() {
        ApiClient.service.getGroupReports(channel.id).subscribeAsync(object : ViewModelApiSubscriber<List<Report>>() {
            override fun onSuccess(result: List<Report>) {
                reportsLiveEvent.value = result
            }
        }).let { subscriptions.add(it) }
    }

    companion object {
        const val pageLimit = 20
        const val mediaLimit = 100
    }
}
