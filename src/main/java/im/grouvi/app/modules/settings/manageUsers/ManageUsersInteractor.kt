/*
 * Loads pages of users and switches each user's verified and blocked flags through the data
 * manager, reporting every result or error to the delegate. retrieveItems turns each loaded User
 * into a UserItem and returns it with its page number. The toggle methods pick their request from
 * the item's current flag and change that flag only after the request succeeds. Both delegate and
 * dataManager are lateinit, so they must be assigned before any call.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import rx.subscriptions.CompositeSubscription

class ManageUsersInteractor : ManageUsersModule.InteractorInterface {

    override lateinit var delegate: ManageUsersModule.InteractorDelegateInterface
    override lateinit var dataManager: ManageUsersModule.UsersManagerInterface

    /**
     * Only the latest page request is kept, so that a new retrieveItems call can cancel it.
     */
    private var requestItemsDisposable: Disposable? = null
    /**
     * Off by default; once enableSearchMode sets it, it stays on.
     */
    private var searchModeEnabled = false

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * CompositeDisposable.clear disposes its contents but stays usable, while an unsubscribed
     * CompositeSubscription stays unsubscribed.
     */
    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        searchModeEnabled = true
    }

    override fun retrieveItems(page: Int, limit: Int, query: String) {
        // Disposing first stops a late reply for an older page or query from reaching the
        // delegate, even when the new query is rejected below.
        requestItemsDisposable?.dispose()
        // In search mode, queries shorter than three characters are rejected
        if (searchModeEnabled && query.length < 3) {
            // For example, "ab" in search mode fails without any server call, and so does the
            // default empty query.
            delegate.failureRetrieveItems(ManageAppAdminsModule.QueryTermTooShort())
        } else {
            requestItemsDisposable = dataManager.getUsers(page, limit, query)
                    .subscribeAsync(disposables,
                            {
                                // blocked reflects only an admin block, read from the user's
                                // status.
                                val users = it.map { ManageUsersModule.UserItem(
                                        it.id,
                                        it.fullName,
                                        it.avatarThumb,
                                        it.status.isBlockedByAdmin(),
                                        it.verified)
                                }
                                delegate.didRetrieveItems(users, page)
                            },
                            {
                                delegate.failureRetrieveItems(it)
                            })
        }
    }

    override fun toggleVerify(userItem: ManageUsersModule.UserItem) {
        // A verified item is unverified and an unverified one verified; on failure the item keeps
        // its old flag.
        if (userItem.verified) {
            dataManager.unverifyUser(userItem.id).subscribeAsync(disposables,
                    {
                        userItem.verified = false
                        delegate.didItemUpdate(userItem)
                    },
                    {
                        delegate.failureItemUpdate(it)
                    })
        } else {
            dataManager.verifyUser(userItem.id).subscribeAsync(disposables,
                    {
                        userItem.verified = true
                        delegate.didItemUpdate(userItem)
                    },
                    {
                        delegate.failureItemUpdate(it)
                    })
        }
    }

    override fun toggleBlock(userItem: ManageUsersModule.UserItem) {
        // Same pattern as toggleVerify, keyed on blocked.
        if (userItem.blocked) {
            dataManager.unblockUser(userItem.id).subscribeAsync(disposables,
                    {
                        userItem.blocked = false
                        delegate.didItemUpdate(userItem)
                    },
                    {
                        delegate.failureItemUpdate(it)
                    })
        } else {
            dataManager.blockUser(userItem.id).subscribeAsync(disposables,
                    {
                        userItem.blocked = true
                        delegate.didItemUpdate(userItem)
                    },
                    {
                        delegate.failureItemUpdate(it)
                    })
        }
    }
}
