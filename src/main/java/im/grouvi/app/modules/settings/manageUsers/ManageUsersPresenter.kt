/*
 * Drives the users list. The page loader asks the interactor for each page with the current query,
 * and results come back through didRetrieveItems or failureRetrieveItems. The view gets a copy of
 * the loaded items. Verify and block requests go straight to the interactor, which answers through
 * didItemUpdate or failureItemUpdate.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.PageLoader
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.QueryTermTooShort
import im.grouvi.app.modules.settings.manageUsers.ManageUsersModule.UserItem

/** Pages through the app's users (by the entered query in search mode) and blocks or verifies one. */
class ManageUsersPresenter(
    override val interactor: ManageUsersModule.InteractorInterface,
    override val router: ManageUsersModule.RouterInterface
) : ManageUsersModule.PresenterInterface, ManageUsersModule.InteractorDelegateInterface {

    override lateinit var view: ManageUsersModule.ViewInterface

    /**
     * The lambda reads query each time a page is requested, so a new query applies to every page
     * requested after it is set.
     */
    private val pages = PageLoader<UserItem> { page, limit -> interactor.retrieveItems(page, limit, query) }
    private val items get() = pages.items
    private var query = ""

    override fun start() = reloadItems()

    override fun reloadItems() {
        view.hideError()
        view.clearList()
        pages.reload()
    }

    override fun loadMore() = pages.loadMore()

    override fun queryEntered(q: String) {
        // query is set before the reload, so the first page already uses it.
        query = q
        reloadItems()
    }

    override fun toggleVerify(userItem: UserItem) = interactor.toggleVerify(userItem)

    override fun toggleBlock(userItem: UserItem) = interactor.toggleBlock(userItem)

    override fun didRetrieveItems(items: List<UserItem>, page: Int) {
        if (pages.received(items, page)) view.hideListLoadingSpinner()
        view.setItems(this.items.toList())
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        pages.failed()
        view.hideListLoadingSpinner()
        view.displayError(if (throwable is QueryTermTooShort) R.string.settings_admin_query_too_short else R.string.settings_admin_users_load_error)
    }

    // The interactor has already flipped the item in place.
    override fun didItemUpdate(userItem: UserItem) = view.setItems(items.toList())

    /**
     * After a failed update the list is left unchanged.
     */
    override fun failureItemUpdate(throwable: Throwable) = view.displayError(R.string.settings_admin_users_update_error)
}
