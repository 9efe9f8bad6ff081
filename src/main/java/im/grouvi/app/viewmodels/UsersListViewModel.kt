/*
 * Holds the users shown by a list screen, filled either from the cached recommended users plus
 * their later updates, or page by page from the API. loadUsers chooses the mode. The mode it
 * stores decides what loadMore and onConnectionRestored do. Every change, including footerText, is
 * announced through dataChangedLiveEvent, while alreadyLoading and allLoaded stop duplicate or
 * needless requests.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

class UsersListViewModel : BaseViewModel() {
    /**
     * Every assignment, null included, fires dataChangedLiveEvent so the footer is redrawn.
     */
    var footerText: Int? = null
        set(value) {
            field = value
            dataChangedLiveEvent.call()
        }
    var users = ArrayList<User>()
    var allLoaded: Boolean = false
    val dataChangedLiveEvent = SingleLiveEvent<Unit>()
    val openUserProfileLiveEvent = SingleLiveEvent<User>()
    private var alreadyLoading = false
    private var isRecommendedList: Boolean? = null

    override fun onConnectionRestored() {
        super.onConnectionRestored()
        footerText = null
        // If loadUsers was never called, isRecommendedList is null and this falls through to paged
        // loading.
        if (!alreadyLoading && !allLoaded) {
            if (isRecommendedList == true) {
                loadRecommendedUsers()
            }
            else {
                loadNewUsersList()
            }
        }
    }

    fun onUserClick(user: User) {
        openUserProfileLiveEvent.value = user
    }

    fun loadUsers(isRecommendedList: Boolean) {
        alreadyLoading = true
        this.isRecommendedList = isRecommendedList
        if (isRecommendedList) {
            loadRecommendedUsers()
        }
        else {
            loadNewUsersList()
        }
    }

    private fun loadRecommendedUsers() {
        // Shows the cached list at once, then lets the sync and the subscription replace it; null
        // emissions are ignored.
        setRecommendedUsers(RemoteDataManager.recommendedUsers)
        RemoteDataManager.syncRecommendedUsers()
        RemoteDataManager.recommendedUsersSubject.subscribeAsync(subscriptions, {
            setRecommendedUsers(it)
        })
    }

    private fun setRecommendedUsers(recommendedUsers: List<User>?) {
        if (recommendedUsers != null) {
            users.clear()
            users.addAll(recommendedUsers)
            allLoaded = true
            alreadyLoading = false
            dataChangedLiveEvent.call()
        }
    }

    private fun loadNewUsersList() {
        alreadyLoading = true
        ApiClient.service.getUsers(page, limit).subscribeAsync(disposables, object : ApiSubscriberNewRx2<List<User>>() {
            override fun onSuccess(result: List<User>) {
                footerText = null
                // A short page, for example 7 of limit 20, marks the end; a full page of 20 leaves
                // more to fetch.
                if (result.size < limit) {
                    allLoaded = true
                }
                page++
                users.addAll(result)
                dataChangedLiveEvent.call()
            }

            override fun onKnownError(message: Int) {
                super.onKnownError(message)
                footerText = message
            }

            override fun onFinish() {
                super.onFinish()
                // Clearing the flag here lets loadMore or a restored connection request the next
                // page again.
                alreadyLoading = false
            }
        })
    }

    fun loadMore() {
        // Also returns when the mode is null or recommended, so only paged mode loads more.
        if (allLoaded || alreadyLoading || isRecommendedList != false) return
        loadNewUsersList()
    }

    fun init() {
        if (inited) return
        inited = true
    }

    /**
     * page advances only on success, so a failed page is requested again.
     */
    private var page = 1
    private val limit = 20
}
