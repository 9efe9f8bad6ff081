/*
 * Lists unregistered users in two modes chosen by whether query is null: a plain list, or search
 * results. Each mode has its own list, page counter and all-loaded flag, and the get/set helpers
 * switch between them. Assigning query resets only the search state and starts loading. init
 * subscribes to user updates that patch both lists, then loads the first plain page.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import rx.Subscription

open class SettingsAddUserViewModel : BaseViewModel() {
    val usersLiveEvent = SingleLiveEvent<Unit>()
    val addManuallyClickedLiveEvent = SingleLiveEvent<Unit>()
    val addFromAddressBookClickedLiveEvent = SingleLiveEvent<Unit>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val editUserLiveEvent = SingleLiveEvent<User>()
    val generalErrorLiveEvent = SingleLiveEvent<String>()
    val infoTextLiveEvent = SingleLiveEvent<Unit>()

    /**
     * Page size, and also the cutoff below which a page counts as the last one.
     */
    private val limit = 50
    private var loadSubscription: Subscription? = null
    private var alreadyLoading = false
    var storedScrollPosition: Int? = null
    var storedTopOffset: Int? = null

    private var regularPage = 1
    private var searchPage = 1

    private var regularUsers = ArrayList<User>()
    private var searchedUsers = ArrayList<User>()

    private var regularAllLoaded = false
    private var searchAllLoaded = false

    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }

    /**
     * The plain list, page and flag are kept, so setting query back to null shows the plain list
     * as it was and loads its next page unless it is complete.
     */
    var query: String? = null
        set(value) {
            field = value
            loadSubscription?.unsubscribe()
            alreadyLoading = false
            searchPage = 1
            searchAllLoaded = false
            infoText = null
            searchedUsers.clear()
            usersLiveEvent.call()
            loadMore()
        }

    fun init() {
        if (inited) return
        inited = true

        // An update with a null user still fires usersLiveEvent, so the view redraws.
        AppSession.unregisteredUserUpdated.subscribeAsync(subscriptions, { user ->
            if (user != null) {
                updateUserInList(user, regularUsers)
                updateUserInList(user, searchedUsers)
            }
            usersLiveEvent.call()
        })
        loadMore()
    }

    fun openUser(user: User) {
        openUserLiveEvent.value = user
    }

    fun editUser(user: User) {
        editUserLiveEvent.value = user
    }

    fun addManuallyClicked() {
        addManuallyClickedLiveEvent.call()
    }

    fun addFromAddressBookClicked() {
        addFromAddressBookClickedLiveEvent.call()
    }

    fun loadMore() {
        // The all-loaded check comes first, so a finished search does not show the too-short hint
        // again.
        if (alreadyLoading || getAllLoaded()) return

        if (null == query) {
            infoText = null
        } else {
            // The length counts spaces before trimming: "ab" gets the hint and no request is made,
            // while "ab " passes and is sent as "ab".
            if ((query?.length ?: 0) < 3) {
                infoText = R.string.main_contacts_search_not_enough

                return
            }
        }

        alreadyLoading = true

        val obs = if (null == query) {
            ApiClient.service.unregisteredUsers(getPage(), limit)
        } else {
            ApiClient.service.searchUnregisteredUsers(query?.trim(), getPage(), limit)
        }

        loadSubscription = obs.subscribeAsync(object : ApiSubscriberNew<List<User>>() {
            override fun onSuccess(result: List<User>) {
                // getUsers, setPage and setAllLoaded read query when the reply arrives; the query
                // setter cancels the old request, so the page goes to the list of the mode it was
                // fetched for.
                getUsers().addAll(result)
                setPage(getPage() + 1)
                // With a limit of 50, a page of 50 allows another load and a page of 12 ends the
                // mode.
                if (result.size < limit) setAllLoaded(true)
                // The not-found text appears only in search mode and only when nothing has been
                // found at all.
                if (null != query && getUsers().isEmpty())
                    infoText = R.string.settings_add_user_search_not_found

                usersLiveEvent.call()
            }

            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
            }

            override fun onKnownError(message: String) {
                generalErrorLiveEvent.value = message
            }
        }).also { subscriptions.add(it) }  // cancelled when the view model is cleared
    }

    /**
     * These helpers switch on null alone, so an empty query string counts as search mode.
     */
    fun getUsers(): ArrayList<User> {
        return if (null == query) {
            regularUsers
        } else {
            searchedUsers
        }
    }

    /**
     * Appends to the current mode's list instead of replacing it.
     */
    fun setUsers(users: ArrayList<User>) {
        if (null == query) {
            regularUsers.addAll(users)
        } else {
            searchedUsers.addAll(users)
        }
    }

    fun getAllLoaded(): Boolean {
        return if (null ==  query) {
            regularAllLoaded
        } else {
            searchAllLoaded
        }
    }

    fun setAllLoaded(loaded: Boolean) {
        if (null == query) {
            regularAllLoaded = loaded
        } else {
            searchAllLoaded = loaded
        }
    }

    fun getPage(): Int {
        return if (null == query) {
            regularPage
        } else {
            searchPage
        }
    }

    fun setPage(pageNumber: Int) {
        if (null == query) {
            regularPage = pageNumber
        } else {
            searchPage = pageNumber
        }
    }

    /**
     * Keeps the user's place in the list. From [A, B, C], an updated B gives [A, B', C], a deleted
     * B gives [A, C], and a new D gives [A, B, C, D]. When nothing matches, indexOf(null) returns
     * -1, which leads to the append.
     */
    private fun updateUserInList(user: User, usersList: MutableList<User>) {
        val existUser = usersList.firstOrNull { it.id == user.id }
        val position = usersList.indexOf(existUser)

        if (null != existUser) {
            usersList.remove(existUser)
        }

        if (!user.isDeleted) {
            if (position == -1) {
                usersList.add(user)
            } else {
                usersList.add(position, user)
            }
        }
    }
}
