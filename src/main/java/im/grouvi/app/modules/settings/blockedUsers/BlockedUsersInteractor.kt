/*
 * Loads pages of blocked users and unblocks users through dataManager, mapping the results for the
 * delegate and passing each failure to it. dataManager and delegate are lateinit and have to be
 * set before any call; every subscription goes into one CompositeDisposable, which clear()
 * disposes while leaving the interactor usable.
 */
package im.grouvi.app.modules.settings.blockedUsers

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUserItem
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.BlockedUsersManagerInterface
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule.InteractorDelegateInterface
import io.reactivex.disposables.CompositeDisposable

class BlockedUsersInteractor : BlockedUsersModule.InteractorInterface {
    override lateinit var dataManager: BlockedUsersManagerInterface
    override lateinit var delegate: InteractorDelegateInterface

    private val disposables = CompositeDisposable()

    override fun clear() {
        disposables.clear()
    }

    override fun retrieveBlockedUserItems(page: Int, limit: Int) {
        dataManager.getBlockedUsers(page, limit).subscribeAsync(
                disposables,
                {
                    // The page number is passed back with the items, because requests run
                    // independently and can finish in any order.
                    delegate.didRetrieveItems(it.map { user ->
                        BlockedUserItem(user.id, user.fullName, user.avatarThumb)
                    }, page)
                },
                {
                    delegate.failureRetrieveItems(it)
                })
    }

    override fun unblockUser(userItem: BlockedUserItem) {
        dataManager.unblockUser(userItem.id).subscribeAsync(
                disposables,
                {
                    // On success the delegate gets back the same item the caller passed, not a
                    // server response.
                    delegate.didUnblockUser(userItem)
                },
                {
                    delegate.failureUnblockUser(it)
                })
    }
}
