package im.grouvi.app.modules.settings

/**
 * A settings list a page at a time: fetch is asked for the next page while none is on its way and
 * no short page, the last one, has come.
 */
class PageLoader<T>(private val fetch: (page: Int, limit: Int) -> Unit) {
    val items = ArrayList<T>()
    var allLoaded = false
        private set
    private var nextPage = 1
    private var loading = false

    /** Drops the loaded pages and asks for the first again. */
    fun reload() {
        items.clear()
        nextPage = 1
        allLoaded = false
        loading = false
        loadMore()
    }

    // The adapter asks on every bind near the end, so a page already on its way is not asked again.
    fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        fetch(nextPage, limit)
    }

    /** Adds the page numbered number; returns true when it is short, so the last one. */
    fun received(page: List<T>, number: Int): Boolean {
        loading = false
        items += page
        nextPage = number + 1
        allLoaded = page.size < limit
        return allLoaded
    }

    fun failed() {
        loading = false
    }

    companion object {
        const val limit = 20
    }
}
