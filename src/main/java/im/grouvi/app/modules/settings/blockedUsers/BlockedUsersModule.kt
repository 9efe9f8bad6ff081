/*
 * Wires a blocked-users screen into a view, presenter and interactor stack and declares the
 * contracts each layer implements. initModule builds the interactor and presenter, links view and
 * presenter both ways, and makes the presenter the interactor's delegate with a UsersManager as
 * its data source. Data flows from the manager's Flowable and Completable through the interactor
 * into the delegate callbacks, which hand list items back to the view. destroyModule reaches
 * through the view's presenter to clear the interactor, so it relies on initModule having run
 * first.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.manageUsers.UsersManager

import io.reactivex.Completable
import io.reactivex.Flowable

object BlockedUsersModule {

    //region Initializing the MVP stack
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor: InteractorInterface = BlockedUsersInteractor()

        val presenter = BlockedUsersPresenter(interactor, router)

        // View and presenter reference each other, so the links are set after both objects exist;
        // the view must not use its presenter before this point.
        view.presenter = presenter
        presenter.view = view

        // The presenter receives every interactor result through the delegate callbacks, so this
        // link must be set before any retrieve or unblock call.
        interactor.delegate = presenter
        interactor.dataManager = UsersManager()
    }

    fun destroyModule(view: ViewInterface) {
        // Only the interactor's pending work is cleared; the view and presenter links are left in
        // place.
        view.presenter.interactor.clear()
    }
    //endregion

    interface ViewInterface {
        var presenter: PresenterInterface
        fun displayWarning(warning: Int)
        fun displayError(error: Int)
        fun setBlockedUserItems(items: List<BlockedUserItem>)
        fun showCheckMark()
        fun hideListLoadingSpinner()
    }

    interface PresenterInterface {
        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface
        fun start()
        fun onUnblockUserClick(position: Int)
        fun loadMore()
        fun onBlockedUserItemClick(position: Int)
    }

    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: BlockedUsersManagerInterface
        fun retrieveBlockedUserItems(page: Int, limit: Int)
        fun unblockUser(userItem: BlockedUserItem)
        fun clear()
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<BlockedUserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)
        fun didUnblockUser(userItem: BlockedUserItem)
        fun failureUnblockUser(throwable: Throwable)
    }

    interface BlockedUsersManagerInterface {
        fun getBlockedUsers(page: Int, limit: Int): Flowable<List<User>>
        fun unblockUser(userId: Long): Completable
    }

    /**
     * pictureThumb is nullable, so anything showing the row must cope with a missing thumbnail.
     */
    data class BlockedUserItem(val id: Long, val title: String, val pictureThumb: String?)

    fun start(context: Context) {
        context.startActivity(Intent(context, BlockedUsersActivity::class.java))
    }
}
