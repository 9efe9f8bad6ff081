package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.R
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

    private val items = ArrayList<AppUserItem>()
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
        interactor.retrieveUserItems(nextPage, limit, query)
    }

    override fun queryEntered(q: String) {
        query = q
        reloadItems()
    }

    override fun toggleItem(position: Int) = interactor.switchUserAppRole(items[position])

    override fun clickItem(position: Int) = router.openProfile(items[position].id)

    override fun didRetrieveItems(items: List<AppUserItem>, page: Int) {
        loading = false
        this.items += items
        nextPage = page + 1
        // A short page is the last one.
        if (items.size < limit) {
            allLoaded = true
            view.hideListLoadingSpinner()
        }
        view.setUserItems(this.items.toList())
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        loading = false
        view.hideListLoadingSpinner()
        view.displayError(if (throwable is QueryTermTooShort) R.string.settings_admin_query_too_short else R.string.settings_admin_users_load_error)
    }

    // The interactor has already flipped the item in place.
    override fun didItemUpdate(appUserItem: AppUserItem) = view.setUserItems(items.toList())

    override fun failureItemUpdate(throwable: Throwable) = view.displayError(R.string.settings_admin_app_role_error)

    companion object {
        private const val limit = 20
    }
}
