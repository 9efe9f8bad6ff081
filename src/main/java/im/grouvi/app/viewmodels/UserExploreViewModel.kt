/*
 * Backs a user-explore screen with counter tiles and a user search. init builds a local list of
 * joined direct channels from client data, shows cached explore counters and then listens for
 * fresh ones. Setting query filters those local channels by title and pages remote users through
 * ApiClient, leaving out users already reached by a direct channel. The view is told to redraw
 * through the LiveEvents, with footerText carrying a string resource for the list footer.
 */
package im.grouvi.app.viewmodels

import android.util.LongSparseArray
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import io.reactivex.disposables.Disposable

class UserExploreViewModel : BaseViewModel() {
    private var disposable: Disposable? = null
    private var exploreCounts: ExploreCounters? = null
    private val limit = 30
    /**
     * One-based page sent to searchAppUsers. It is reset to 1 on each query change and advanced
     * after each successful page.
     */
    private var page = 1

    val searchItemsLiveEvent = SingleLiveEvent<Unit>()
    val openItemLiveEvent = SingleLiveEvent<ChannelItem>()
    val openUserLiveEvent = SingleLiveEvent<User>()

    private var joinedDirectChannelsItems = ArrayList<ChannelItem>()

    var filteredJoinedDirectItems = ArrayList<ChannelItem>()
    /**
     * Ids of users already in a joined direct channel, used to drop them from remote results.
     */
    private var joinedDirectUsersIds = listOf<Long>()

    var users = ArrayList<User>()

    val countersFetchedLiveEvent = SingleLiveEvent<Unit>()
    val counterItemClickLiveEvent = SingleLiveEvent<ExploreItem>()
    var exploreItems = ArrayList<ExploreItem>()
    var searchAllLoaded = true

    /**
     * Every assignment cancels the running search, clears both result lists and restarts paging.
     * An empty query marks everything loaded and only redraws, while a non-empty one filters local
     * channels first and then fetches page 1.
     */
    var query: String = ""
        set(value) {
            field = value

            disposable?.dispose()
            // Cleared here so that loadMore is not blocked by the request just cancelled.
            alreadyLoading = false
            footerText = null

            filteredJoinedDirectItems.clear()
            users.clear()
            // no point doing request on empty query
            searchAllLoaded = field.isEmpty()
            page = 1

            if (field.isNotEmpty()) {
                loadMemberships()
                loadMore()
            } else {
                searchItemsLiveEvent.call()
            }
        }

    var alreadyLoading = false
    var footerText: Int? = null

    /**
     * The trimmed query must be at least three characters; for example, " ab " trims to length 2
     * and gets the not-enough footer instead of a request.
     */
    private val validGlobalQuery: Boolean
        get() = query.trim().length >= 3

    fun init() {
        if (inited) {
            return
        }
        inited = true

        // query client DB
        val channelsData = LongSparseArray<Channel>()
        val membershipsData = LongSparseArray<Membership>()
        val lastMessagesData = LongSparseArray<Message>()

        // The loop below reads these arrays right after subscribing, so it sees only what these
        // streams deliver during subscribe.
        ChannelsManager.get().subscribe { channels ->
            channels.forEach { channelsData.put(it.id, it) }
        }
        MembershipsManager.get().subscribe { memberships ->
            memberships.forEach { membershipsData.put(it.channelId, it) }
        }

        MessagesManager.getAllLastByChannels().subscribe { messages ->
            messages.forEach { lastMessagesData.put(it.channelId, it) }
        }

        // Walks memberships keyed by channel id and keeps only those whose channel exists and is a
        // DirectChannel.
        for (i in 0 until membershipsData.size()) {
            val channelId = membershipsData.keyAt(i)
            val membership: Membership = membershipsData[channelId]
            val channel = channelsData[channelId]

            if (channel != null && channel is DirectChannel) {
                val lastMessage = lastMessagesData[channelId]
                joinedDirectChannelsItems.add(ChannelItem(membership, channel, lastMessage))
            }
        }

        // The cast holds because only DirectChannel items were added above.
        joinedDirectUsersIds = joinedDirectChannelsItems.map { (it.channel as DirectChannel).user.id }

        initialCountersLoad()
    }

    /**
     * Shows cached counters at once, asks for a fresh fetch, and then redraws on every update from
     * the subject.
     */
    private fun initialCountersLoad() {
        val userCountsData = RemoteDataManager.exploreUserCounts
        processCounts(userCountsData)

        // initiate fetch
        RemoteDataManager.syncExploreUserCounts()

        // listen for updated counters
        RemoteDataManager.exploreUserCountsSubject.subscribeAsync(subscriptions) { countersData: ExploreCounters ->
            processCounts(countersData)
        }
    }

    // The counters subscription from the first load still listens, so only a new fetch is asked.
    override fun onConnectionRestored() {
        RemoteDataManager.syncExploreUserCounts()
    }

    private fun processCounts(countersData: ExploreCounters?) {
        this.exploreCounts = countersData

        populateExploreItems()
        countersFetchedLiveEvent.call()
    }

    /**
     * Recommended users come before new users, and a null count omits its tile, so the positions
     * shift with the data.
     */
    private fun populateExploreItems() {
        exploreItems.clear()

        // recommended users
        if (exploreCounts?.defined != null) {
            exploreItems.add(ExploreItem.RecommendedUsers(exploreCounts!!.defined!!))
        }

        // new users
        if (exploreCounts?.new != null) {
            exploreItems.add(ExploreItem.NewUsers(exploreCounts!!.new!!))
        }
    }

    val isEmpty: Boolean
        get() {
            return filteredJoinedDirectItems.isEmpty() && users.isEmpty()
        }

    override fun onCleared() {
        super.onCleared()

        disposable?.dispose()
    }

    /**
     * Tapping the new-users tile with a count above zero zeroes it locally, for example 5 becomes
     * 0. The list is then rebuilt, so the item emitted below is the rebuilt NewUsers(0). A later
     * counter fetch replaces this zero.
     */
    fun onExploreItemClick(position: Int) {
        // reset the new users count once tapped
        val tappedItem: ExploreItem = exploreItems[position]
        if (tappedItem is ExploreItem.NewUsers) {
            val count = exploreCounts?.new ?: 0
            if (count > 0) {
                exploreCounts?.new = 0
                populateExploreItems()
                countersFetchedLiveEvent.call()
            }
        }

        counterItemClickLiveEvent.value = exploreItems[position]
    }

    private fun loadMemberships() {
        // Case-insensitive substring match on displayTitle, so "ann" matches "Joanna".
        filteredJoinedDirectItems = ArrayList(joinedDirectChannelsItems.filter { it.channel.displayTitle.contains(query, true) })
        searchItemsLiveEvent.call()
    }

    fun loadMore() {
        if (!alreadyLoading && !searchAllLoaded) {
            if (validGlobalQuery) {
                footerText = null

                alreadyLoading = true

                disposable = ApiClient.service
                        .searchAppUsers(query.trim(), page, limit)
                        .subscribeAsync(object : ApiSubscriberNewRx2<List<User>>() {
                            override fun onSuccess(result: List<User>) {

                                // The page-end test below uses the unfiltered size. With a limit
                                // of 30, a page of 30 with 2 already-joined users adds 28 and
                                // still allows another page.
                                val freshUsers = result.filterNot { joinedDirectUsersIds.contains(it.id) }
                                users.addAll(freshUsers)

                                // halt further fetching on next scroll
                                if (result.size < limit) {
                                    searchAllLoaded = true

                                    if (users.isEmpty() && filteredJoinedDirectItems.isEmpty()) {
                                        // The not-found footer appears only when neither the local
                                        // list nor the remote list has anything.
                                        footerText = R.string.main_contacts_search_not_found
                                    }
                                }
                                page++

                                searchItemsLiveEvent.call()
                            }

                            override fun onKnownError(errorMessage: Int) {
                                super.onKnownError(errorMessage)

                                // searchAllLoaded stays false and onFinish clears alreadyLoading,
                                // so the next loadMore retries the same page.
                                footerText = errorMessage
                                searchItemsLiveEvent.call()
                            }

                            override fun onFinish() {
                                super.onFinish()

                                alreadyLoading = false
                            }
                        })
            } else {
                // No request is made and searchAllLoaded stays false, so each later loadMore lands
                // here again until the query grows.
                footerText = R.string.main_contacts_search_not_enough
            }
        }
    }

    fun openItem(position: Int) {
        // The position indexes only the local direct-channel items, not the remote users.
        openItemLiveEvent.value = filteredJoinedDirectItems[position]
    }

    fun openUser(user: User) {
        openUserLiveEvent.setValue(user)
    }
}
