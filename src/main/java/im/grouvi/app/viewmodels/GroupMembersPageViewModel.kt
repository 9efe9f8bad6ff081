/*
 * Loads a group channel's items a page of pageLimit at a time, appending each page to members and
 * firing changedLiveEvent after it. Subclasses supply only pageRequest. init starts the first page
 * once, loadMore fetches the next page, and reload starts again from page 1. The loading flag
 * allows only one request to be pending, and allLoaded stops further requests once a page comes
 * back short.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.SingleLiveEvent
import rx.Observable
import rx.Subscription

/** A group's members (or some of them) a page at a time. */
abstract class GroupMembersPageViewModel<T> : BaseViewModel() {
    lateinit var channel: GroupChannel
    val members = ArrayList<T>()
    var allLoaded = false
        private set
    private var page = 1
    private var loading = false
    private var subscription: Subscription? = null

    val changedLiveEvent = SingleLiveEvent<Unit>()

    protected abstract fun pageRequest(page: Int, limit: Int): Observable<List<T>>

    fun init(channel: GroupChannel) {
        if (inited) return
        inited = true
        this.channel = channel
        loadMore()
    }

    /** Drops the loaded pages (and a late answer) and loads the first again. */
    protected fun reload() {
        subscription?.unsubscribe()
        // loadMore below returns at once while loading is true, so the flag is cleared by hand
        // after the pending request is dropped.
        loading = false
        members.clear()
        page = 1
        allLoaded = false
        loadMore()
    }

    fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        subscription = pageRequest(page, pageLimit).subscribeAsync(object : ViewModelApiSubscriber<List<T>>() {
            override fun onSuccess(result: List<T>) {
                // A page shorter than pageLimit is the last one: with a limit of 20, pages of 20
                // and 7 give 27 members and set allLoaded to true.
                allLoaded = result.size < pageLimit
                page++
                members.addAll(result)
                changedLiveEvent.call()
            }

            override fun onFinish() {
                loading = false
            }
        }).also { subscriptions.add(it) }
    }

    companion object {
        const val pageLimit = 20
    }
}
