/*
 * Fetches pages of app users and switches a user between admin and member, reporting every outcome
 * to the delegate. retrieveUserItems cancels the previous page request, rejects short queries once
 * search mode is on, and maps each User to an AppUserItem. switchUserAppRole picks memberize or
 * adminize from the item's current flag and flips the flag on success. delegate and dataManager
 * must be assigned before any call.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.AppUserItem
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule.QueryTermTooShort

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import rx.subscriptions.CompositeSubscription

class ManageAppAdminsInteractor : ManageAppAdminsModule.InteractorInterface {
    override lateinit var delegate: ManageAppAdminsModule.InteractorDelegateInterface
    override lateinit var dataManager: ManageAppAdminsModule.UsersManagerInterface
    /**
     * Only enableSearchMode sets this, and nothing resets it, so it stays on for the interactor's
     * lifetime.
     */
    private var searchModeEnabled = false
    private var requestItemsDisposable: Disposable? = null

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    override fun clear() {
        // unsubscribe permanently closes the RxJava 1 composite, while clear on the RxJava 2
        // composite disposes current requests but still accepts new ones.
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        searchModeEnabled = true
    }

    override fun retrieveUserItems(page: Int, limit: Int, query: String) {
        // Cancelling the earlier request keeps a result for an old page or query from arriving
        // after a newer one.
        requestItemsDisposable?.dispose()

        // Example: in search mode "ab" fails at once with QueryTermTooShort and dataManager is
        // never called, while "abc" is sent; outside search mode any query, even an empty one, is
        // sent.
        if (searchModeEnabled && query.length < 3) {
            delegate.failureRetrieveItems(QueryTermTooShort())
            return
        }

        // The returned Disposable is kept so that the next call can cancel it, and the page number
        // is passed back so the delegate can tell which page the items belong to.
        requestItemsDisposable = dataManager.getUsers(page, limit, query).subscribeAsync(
            disposables,
            { users ->
                val items = users.map { user ->
                    AppUserItem(user.id, user.fullName, user.appRole.isAdmin, user.avatarThumb)
                }
                delegate.didRetrieveItems(items, page)
            },
            { t -> delegate.failureRetrieveItems(t) }
        )
    }

    override fun switchUserAppRole(appUserItem: AppUserItem) {
        if (appUserItem.isAdmin) {
            dataManager.memberize(appUserItem.id).subscribeAsync(
                disposables,
                {
                    // The caller's item is changed in place, so the delegate gets the same object
                    // back with its flag already flipped.
                    appUserItem.isAdmin = false
                    delegate.didItemUpdate(appUserItem)
                },
                {
                    delegate.failureItemUpdate(it)
                }
            )
        } else {
            dataManager.adminize(appUserItem.id).subscribeAsync(
                disposables,
                {
                    appUserItem.isAdmin = true
                    delegate.didItemUpdate(appUserItem)
                },
                {
                    delegate.failureItemUpdate(it)
                }
            )
        }
    }
}
