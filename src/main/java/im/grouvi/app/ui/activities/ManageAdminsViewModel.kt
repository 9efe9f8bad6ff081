/*
 * Pages a group's members from the server, filtered by a search query, and switches a member's
 * admin role, reporting the result one member at a time.
 */
package im.grouvi.app.ui.activities

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.GroupMembersPageViewModel

/** A group's members a page at a time, filtered by name, for its owner and admins to make or unmake admins. */
class ManageAdminsViewModel : GroupMembersPageViewModel<GroupMember>() {
    class MembersData(val members: MutableList<GroupMember>, val allLoaded: Boolean, val searchTerm: String?)

    var query: String? = null
        set(value) {
            // Setting the same query again returns early; any other value, null included, calls
            // reload.
            if (field == value) return
            field = value
            reload()
        }

    val memberLiveEvent = SingleLiveEvent<GroupMember>()
    val errorLiveEvent = SingleLiveEvent<String>()

    /**
     * The query goes to the server with every page request, so the filtering is done there.
     */
    override fun pageRequest(page: Int, limit: Int) = ApiClient.service.getGroupMembers(channel.id, query, page, limit)

    fun toggleAdmin(member: GroupMember) {
        // A current admin is removed as admin; a member with any other role is made one.
        val call = if (member.role == MembershipRole.ADMIN) ApiClient.service.removeGroupAdmin(channel.id, member.id)
                   else ApiClient.service.addGroupAdmin(channel.id, member.id)
        subscriptions.add(call.subscribeAsync(object : ApiSubscriberNew<GroupMember>() {
            override fun onSuccess(result: GroupMember) {
                // The member the server sends back is posted, so the screen can redraw just that
                // row.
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
}
