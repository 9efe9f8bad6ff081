/*
 * Pages through the blocked users with a PageLoader that asks the interactor for each page. After
 * every change it hands the view a copy of the loaded list. Taps arrive as positions into that
 * same list, so the view's rows and the loader's items must stay aligned.
 */
package im.grouvi.app.modules.settings.blockedUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.PageLoader
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUserItem

/** Pages through the users blocked by the app's admins and unblocks one. */
class BlockedUsersPresenter(
    override val interactor: BlockedUsersModule.InteractorInterface,
    override val router: BlockedUsersModule.RouterInterface
) : BlockedUsersModule.PresenterInterface, BlockedUsersModule.InteractorDelegateInterface {

    override lateinit var view: BlockedUsersModule.ViewInterface

    private val pages = PageLoader<BlockedUserItem> { page, limit -> interactor.retrieveBlockedUserItems(page, limit) }
    private val items get() = pages.items

    override fun start() = loadMore()

    override fun loadMore() = pages.loadMore()

    override fun onUnblockUserClick(position: Int) = interactor.unblockUser(items[position])

    override fun onBlockedUserItemClick(position: Int) = router.openProfile(items[position].id)

    override fun didRetrieveItems(items: List<BlockedUserItem>, page: Int) {
        // received returns true for a short page, for example 7 of 20, which is the last page, so
        // the spinner is hidden.
        if (pages.received(items, page)) view.hideListLoadingSpinner()
        showItems()
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        pages.failed()
        view.hideListLoadingSpinner()
        view.displayError(R.string.settings_admin_users_load_error)
    }

    override fun didUnblockUser(userItem: BlockedUserItem) {
        // The loader's list is changed in place, so every later position moves down by one.
        items.remove(userItem)
        showItems()
        view.showCheckMark()
    }

    private fun showItems() {
        view.setBlockedUserItems(items.toList())
        // The empty warning waits until all pages have come, so it does not appear while the first
        // page is still on its way.
        if (items.isEmpty() && pages.allLoaded) view.displayWarning(R.string.settings_admin_blocked_users_empty)
    }

    override fun failureUnblockUser(throwable: Throwable) = view.displayError(R.string.settings_admin_users_update_error)
}
