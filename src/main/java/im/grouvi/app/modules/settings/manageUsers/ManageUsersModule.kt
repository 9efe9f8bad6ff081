/*
 * Wires a view, presenter, interactor and data manager into one user-management screen, and opens
 * that screen as a plain list or as a search. initModule links the parts both ways; destroyModule
 * later reaches the interactor through the view to stop its work.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.content.Context
import android.content.Intent
import im.grouvi.app.entity.User
import io.reactivex.Completable
import io.reactivex.Flowable

object ManageUsersModule {

    /**
     * Search mode must be enabled before the view asks for its first page, or that load skips the
     * query length check.
     */
    fun initModule(view: ViewInterface, router: RouterInterface, searchModeEnabled: Boolean) {
        val interactor = ManageUsersInteractor()
        val presenter = ManageUsersPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = UsersManager()

        if (searchModeEnabled) {
            interactor.enableSearchMode()
        }
    }

    /**
     * Works only after initModule has set this view's presenter.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    fun start(context: Context, searchModeEnabled: Boolean = false) {
        if (searchModeEnabled) {
            context.startActivity(Intent(context, SearchUsersActivity::class.java))
        } else {
            context.startActivity(Intent(context, ManageUsersActivity::class.java))
        }
    }

    interface ViewInterface {
        var presenter: PresenterInterface
        fun displayError(error: Int)
        fun hideError()
        fun setItems(items: List<UserItem>)
        fun hideListLoadingSpinner()
        fun clearList()
    }

    interface PresenterInterface {
        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface
        fun start()
        fun loadMore()
        fun reloadItems()
        fun queryEntered(q: String)
        fun toggleVerify(userItem: UserItem)
        fun toggleBlock(userItem: UserItem)
    }

    interface InteractorInterface {
        var dataManager: UsersManagerInterface
        var delegate: InteractorDelegateInterface
        fun clear()
        fun enableSearchMode()
        /**
         * With search mode on, this default empty query is rejected as too short.
         */
        fun retrieveItems(page: Int, limit: Int, query: String = "")
        fun toggleVerify(userItem: UserItem)
        fun toggleBlock(userItem: UserItem)
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<UserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)
        fun didItemUpdate(userItem: UserItem)
        fun failureItemUpdate(throwable: Throwable)
    }

    interface UsersManagerInterface {
        fun getUsers(page: Int, limit: Int, query: String = ""): Flowable<List<User>>
        fun verifyUser(userId: Long): Completable
        fun unverifyUser(userId: Long): Completable
        fun blockUser(userId: Long): Completable
        fun unblockUser(userId: Long): Completable
    }

    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    /**
     * The flags are var because the interactor changes blocked and verified on the same instance
     * it returns to the delegate; data-class equality includes them.
     */
    data class UserItem(val id: Long, val title: String, var avatarThumb: String? = null, var blocked: Boolean = false, var verified: Boolean = false)

}
