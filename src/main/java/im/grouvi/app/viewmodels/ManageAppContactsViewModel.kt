/*
 * Pages through the app's users twenty at a time, filtered by query. selectedUserIds, fetched once
 * in init, marks which users are in the app's contacts. toggleUser adds or removes one user on the
 * server and updates selectedUserIds when the call succeeds. processingUserIds holds the users
 * with a call pending, and usersLiveEvent fires after each change to any of these.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

/** The app's users (by name when searching), each in or out of the app's contacts, which an admin toggles. */
class ManageAppContactsViewModel : BaseViewModel() {
    val usersLiveEvent = SingleLiveEvent<Unit>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val users = ArrayList<User>()
    var allLoaded = false
    val selectedUserIds = HashSet<Long>()
    val processingUserIds = HashSet<Long>()
    private var page = 1
    private var loading = false

    /**
     * A new query restarts paging from page 1. loading is cleared so the loadMore below is not
     * blocked by a page still pending for the old query.
     */
    var query: String? = null
        set(value) {
            field = value
            disposables.clear()
            users.clear()
            page = 1
            allLoaded = false
            loading = false
            usersLiveEvent.call()
            loadMore()
        }

    fun init() {
        if (inited) return
        inited = true
        ApiClient.service.getAppContactIds().subscribeAsync(subscriptions) {
            selectedUserIds += it
            usersLiveEvent.call()
        }
        loadMore()
    }

    fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        ApiClient.service.getAppUsers(page, limit, query.orEmpty()).subscribeAsync(disposables, {
            loading = false
            users += it
            // The page advances, and a page shorter than limit ends the list: pages of 20 then 5
            // users leave allLoaded true after 25.
            page++
            allLoaded = it.size < limit
            usersLiveEvent.call()
        }, {
            loading = false
            // On failure allLoaded is set, so loadMore stops asking until query is set again.
            allLoaded = true
            usersLiveEvent.call()
        })
    }

    fun openUser(user: User) {
        openUserLiveEvent.value = user
    }

    fun toggleUser(user: User) {
        if (!processingUserIds.add(user.id)) return
        // selected is read before the call, so success flips exactly the state that the request
        // changed.
        val selected = user.id in selectedUserIds
        val request = if (selected) ApiClient.service.removeAppContact(user.id) else ApiClient.service.addAppContact(user.id)
        usersLiveEvent.call()
        subscriptions.add(request.subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                if (selected) selectedUserIds -= user.id else selectedUserIds += user.id
            }

            override fun onFinish() {
                processingUserIds -= user.id
                usersLiveEvent.call()
            }
        }))
    }

    companion object {
        private const val limit = 20
    }
}
