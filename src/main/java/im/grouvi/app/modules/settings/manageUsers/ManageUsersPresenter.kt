package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.QueryTermTooShort
import im.grouvi.app.modules.settings.manageUsers.ManageUsersModule.UserItem

/** Pages through the app's users (by the entered query in search mode) and blocks or verifies one. */
class ManageUsersPresenter(
    override val interactor: ManageUsersModule.InteractorInterface,
    override val router: ManageUsersModule.RouterInterface
) : ManageUsersModule.PresenterInterface, ManageUsersModule.InteractorDelegateInterface {

    override lateinit var view: ManageUsersModule.ViewInterface

    private val items = ArrayList<UserItem>()
    private var query = ""
    private var nextPage = 1
    private var loading = false
    private var allLoaded = false

    override fun start() = reloadItems()

    override fun reloadItems() {
        items.clear()
        nextPage = 1
        allLoaded = false
        view.hideError()
        view.clearList()
        load()
    }

    // The adapter asks on every bind near the end, so a page already on its way is not asked again.
    override fun loadMore() {
        if (!loading && !allLoaded) load()
    }

    private fun load() {
        loading = true
        interactor.retrieveItems(nextPage, limit, query)
    }

    override fun queryEntered(q: String) {
        query = q
        reloadItems()
    }

    override fun toggleVerify(userItem: UserItem) = interactor.toggleVerify(userItem)

    override fun toggleBlock(userItem: UserItem) = interactor.toggleBlock(userItem)

    override fun didRetrieveItems(items: List<UserItem>, page: Int) {
        loading = false
        this.items += items
        nextPage = page + 1
        // A short page is the last one.
        if (items.size < limit) {
            allLoaded = true
            view.hideListLoadingSpinner()
        }
        view.setItems(this.items.toList())
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        loading = false
        view.hideListLoadingSpinner()
        view.displayError(if (throwable is QueryTermTooShort) R.string.settings_admin_query_too_short else R.string.settings_admin_users_load_error)
    }

    // The interactor has already flipped the item in place.
    override fun didItemUpdate(userItem: UserItem) = view.setItems(items.toList())

    override fun failureItemUpdate(throwable: Throwable) = view.displayError(R.string.settings_admin_users_update_error)

    companion object {
        private const val limit = 20
    }
}
