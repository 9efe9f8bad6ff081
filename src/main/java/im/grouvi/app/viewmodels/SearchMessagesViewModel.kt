/*
 * Pages through search results for one channel's messages, driven by a text query and an optional
 * filter chosen from a fixed list. Assigning the query or the filter resets the paging state and
 * clears results. loadMore then fetches one page at a time and puts each page at the front of
 * items. Views are told what changed through the live events. The channel is lateinit, so init
 * must run before the query is set or anything is loaded.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.ui.SingleLiveEvent
import rx.Subscription

class SearchMessagesViewModel : FilteredMessagesViewModel() {
    lateinit var channel: Channel

    /**
     * Presents the lateinit channel as the base class's channel, so reading it before init throws.
     */
    override var abstractChannel: Channel
        get() = channel
        set(value) {
            channel = value
        }

    private var currentSubscription: Subscription? = null
    private var alreadyLoading = false
    private var page = 1
    private var allLoaded = false

    var membership: Membership? = null
    val filterItems = ArrayList<ExploreItem>()

    /**
     * Any assignment, even of the same text, drops the current results and starts again from page
     * 1; an empty query is sent to the server as null.
     */
    var query: String = ""
        set(value) {
            field = value
            reset()
            infoText = null
            loadMore()
        }

    var selectedFilter: ExploreItem? = null
        set(value) {
            field = value
            // Changing the filter clears the results and their info text but does not load;
            // loadMessagesByFilter calls loadMore itself.
            reset()
            infoText = null
        }

    /**
     * Each assignment fires infoTextLiveEvent, null included, so observers also learn when a
     * message is cleared.
     */
    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }

    val itemsLiveEvent = SingleLiveEvent<Unit>()
    val itemsInsertedLiveEvent = SingleLiveEvent<Int>()
    val infoTextLiveEvent = SingleLiveEvent<Unit>()
    val hideKeyboardLiveEvent = SingleLiveEvent<Unit>()

    /**
     * Only the first call takes effect; later calls keep the channel and membership given first.
     */
    fun init(channel: Channel, membership: Membership?) {
        if (inited) return
        inited = true
        super.init()
        this.channel = channel
        this.membership = membership
        populateFilterItems()
    }

    /**
     * Every filter starts with 0, and the order here fixes the positions that loadMessagesByFilter
     * takes.
     */
    private fun populateFilterItems() {
        filterItems.clear()
        filterItems.add(ExploreItem.MostLikedFilter(0))
        filterItems.add(ExploreItem.ContactFilter(0))
        filterItems.add(ExploreItem.GroupFilter(0))
        filterItems.add(ExploreItem.LinkFilter(0))
        filterItems.add(ExploreItem.ImageFilter(0))
        filterItems.add(ExploreItem.VideoFilter(0))
        filterItems.add(ExploreItem.PaymentFilter(0))
    }

    /**
     * Position must be 0..6 or the list lookup throws; the filter setter resets first, so this
     * load asks for page 1.
     */
    fun loadMessagesByFilter(position: Int) {
        hideKeyboardLiveEvent.call()
        selectedFilter = filterItems[position]
        loadMore()
    }

    private fun reset() {
        currentSubscription?.unsubscribe()
        items.clear()
        page = 1
        alreadyLoading = false
        allLoaded = false
        itemsLiveEvent.call()
    }

    override fun loadMore() {
        // Stops overlapping requests and any request once a short page has been seen.
        if (alreadyLoading || allLoaded) return
        alreadyLoading = true

        // Only the most-liked filter changes the sort order; the other filters send only their own
        // filters with a null sort.
        val sortBy = if (selectedFilter is ExploreItem.MostLikedFilter) "likes_count" else null

        val searchQuery = if (query.isEmpty()) {
            null
        } else {
            query
        }

        currentSubscription = ApiClient.service.searchChannelMessages(
                channel.id,
                searchQuery,
                selectedFilter?.filters,
                sortBy,
                page,
                pageLimit
        ).subscribeAsync(object : ViewModelApiSubscriber<List<ContentMessage>>() {
            override fun onSuccess(result: List<ContentMessage>) {
                // A full page of 20 leaves more to load; a page of, say, 13 marks the search
                // finished.
                if (result.size < pageLimit) {
                    allLoaded = true
                }

                // An empty first page shows the no-results text and leaves page at 1; since 0 <
                // 20, allLoaded is also set, so no further requests are made.
                if (page == 1 && result.isEmpty()) {
                    infoText = R.string.chat_search_no_messages_found
                } else {
                    page++

                    for (msg in result) {
                        msg.highlightedText = query
                    }

                    // The page is reversed and inserted at index 0, so each later page lands above
                    // the earlier ones; the event carries the message count, not the item count.
                    items.addAll(0, itemsFromMessages(result.reversed()))
                    itemsInsertedLiveEvent.value = result.size
                }
            }

            override fun onNoConnection() {
                infoText = R.string.no_internet_connection
            }

            // Clearing the flag here, after success or failure, lets the next loadMore proceed.
            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        currentSubscription?.unsubscribe()
    }

    companion object {
        private const val pageLimit = 20
    }
}
