package im.grouvi.app.modules.settings.blockedUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUserItem

/** Pages through the users blocked by the app's admins and unblocks one. */
class BlockedUsersPresenter(
    override val interactor: BlockedUsersModule.InteractorInterface,
    override val router: BlockedUsersModule.RouterInterface
) : BlockedUsersModule.PresenterInterface, BlockedUsersModule.InteractorDelegateInterface {

    override lateinit var view: BlockedUsersModule.ViewInterface

    private val items = ArrayList<BlockedUserItem>()
    private var nextPage = 1
    private var loading = false
    private var allLoaded = false

    override fun start() = loadMore()

    // The adapter asks on every bind near the end, so a page already on its way is not asked again.
    override fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        interactor.retrieveBlockedUserItems(nextPage, limit)
    }

    override fun onUnblockUserClick(position: Int) = interactor.unblockUser(items[position])

    override fun onBlockedUserItemClick(position: Int) = router.openProfile(items[position].id)

    override fun didRetrieveItems(items: List<BlockedUserItem>, page: Int) {
        loading = false
        this.items += items
        nextPage = page + 1
        if (items.size < limit) {
            allLoaded = true
            view.hideListLoadingSpinner()
        }
        showItems()
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        loading = false
        view.hideListLoadingSpinner()
        view.displayError(R.string.settings_admin_users_load_error)
    }

    override fun didUnblockUser(userItem: BlockedUserItem) {
        items.remove(userItem)
        showItems()
        view.showCheckMark()
    }

    private fun showItems() {
        view.setBlockedUserItems(items.toList())
        if (items.isEmpty() && allLoaded) view.displayWarning(R.string.settings_admin_blocked_users_empty)
    }

    override fun failureUnblockUser(throwable: Throwable) = view.displayError(R.string.settings_admin_users_update_error)

    companion object {
        private const val limit = 20
    }
}
