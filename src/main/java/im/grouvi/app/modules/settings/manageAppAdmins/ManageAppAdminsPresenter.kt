/*
 * Pages through the app's users, filtered by the current query, with a PageLoader whose fetch
 * reads query at call time. Because of that, setting a new query and reloading fetches filtered
 * pages starting from page 1. Results come back through the delegate methods, which pass the view
 * a copy of the loaded items.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.R
import im.grouvi.app.modules.settings.PageLoader
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.AppUserItem
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.QueryTermTooShort

/**
 * Pages through the app's users (filtered by the entered query in search mode) and switches a
 * user between app admin and member.
 */
class ManageAppAdminsPresenter(
    override val interactor: ManageAppAdminsModule.InteractorInterface,
    override val router: ManageAppAdminsModule.RouterInterface
) : ManageAppAdminsModule.PresenterInterface, ManageAppAdminsModule.InteractorDelegateInterface {

    override lateinit var view: ManageAppAdminsModule.ViewInterface

    private val pages = PageLoader<AppUserItem> { page, limit -> interactor.retrieveUserItems(page, limit, query) }
    private val items get() = pages.items
    /**
     * This stays empty in list mode; queryEntered sets it before reloading.
     */
    private var query = ""

    override fun start() = reloadItems()

    override fun reloadItems() {
        view.hideError()
        view.clearList()
        // The view is cleared first so old rows do not linger while page 1 loads.
        pages.reload()
    }

    override fun loadMore() = pages.loadMore()

    override fun queryEntered(q: String) {
        query = q
        reloadItems()
    }

    override fun toggleItem(position: Int) = interactor.switchUserAppRole(items[position])

    override fun clickItem(position: Int) = router.openProfile(items[position].id)

    override fun didRetrieveItems(items: List<AppUserItem>, page: Int) {
        // A short page, meaning fewer than PageLoader.limit items, is the last one, so the spinner
        // is hidden.
        if (pages.received(items, page)) view.hideListLoadingSpinner()
        view.setUserItems(this.items.toList())
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        pages.failed()
        view.hideListLoadingSpinner()
        // A query that is too short gets its own message, and any other failure gets the generic
        // load error.
        view.displayError(if (throwable is QueryTermTooShort) R.string.settings_admin_query_too_short else R.string.settings_admin_users_load_error)
    }

    // The interactor has already flipped the item in place.
    override fun didItemUpdate(appUserItem: AppUserItem) = view.setUserItems(items.toList())

    /**
     * displayError hides the whole list, and it stays hidden until the next reload.
     */
    override fun failureItemUpdate(throwable: Throwable) = view.displayError(R.string.settings_admin_app_role_error)
}
