package im.grouvi.app.ui.activities

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel
import rx.Subscription

/** A group's members a page at a time, filtered by name, for its owner and admins to make or unmake admins. */
class ManageAdminsViewModel : BaseViewModel() {
    class MembersData(val members: MutableList<GroupMember>, val allLoaded: Boolean, val searchTerm: String?)

    lateinit var channel: GroupChannel
    private val members = ArrayList<GroupMember>()
    private var page = 1
    private var allLoaded = false
    private var loading: Subscription? = null

    var query: String? = null
        set(value) {
            if (field == value) return
            field = value
            loading?.unsubscribe()
            loading = null
            members.clear()
            page = 1
            allLoaded = false
            loadMore()
        }

    val dataLiveEvent = SingleLiveEvent<MembersData>()
    val memberLiveEvent = SingleLiveEvent<GroupMember>()
    val errorLiveEvent = SingleLiveEvent<String>()

    fun init(channel: GroupChannel) {
        if (inited) return
        inited = true
        this.channel = channel
        loadMore()
    }

    fun loadMore() {
        if (loading != null || allLoaded) return
        loading = ApiClient.service.getGroupMembers(channel.id, query, page, pageLimit).subscribeAsync(object : ViewModelApiSubscriber<List<GroupMember>>() {
            override fun onSuccess(result: List<GroupMember>) {
                allLoaded = result.size < pageLimit
                page++
                members.addAll(result)
                dataLiveEvent.value = MembersData(members, allLoaded, query)
            }

            override fun onFinish() {
                loading = null
            }
        })
        loading?.let { subscriptions.add(it) }
    }

    fun toggleAdmin(member: GroupMember) {
        val call = if (member.role == MembershipRole.ADMIN) ApiClient.service.removeGroupAdmin(channel.id, member.id)
                   else ApiClient.service.addGroupAdmin(channel.id, member.id)
        subscriptions.add(call.subscribeAsync(object : ApiSubscriberNew<GroupMember>() {
            override fun onSuccess(result: GroupMember) {
                memberLiveEvent.value = result
            }

            override fun onKnownError(message: String) {
                errorLiveEvent.value = message
            }

            override fun onFailure() {
                errorLiveEvent.value = App.s(R.string.group_group_info_error)
            }
        }))
    }

    companion object {
        const val pageLimit = 20
    }
}
