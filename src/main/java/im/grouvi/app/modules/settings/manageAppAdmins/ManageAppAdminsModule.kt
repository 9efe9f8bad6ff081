/*
 * Defines the contracts for a screen that lists app users and switches their admin role, split
 * into view, presenter, interactor, router and a users data source, plus the wiring between them.
 * initModule builds the interactor and presenter, links view and presenter both ways, makes the
 * presenter the interactor's delegate and gives the interactor a UsersManager. Results then flow
 * from the data source through the interactor to the delegate and on to the view. destroyModule
 * reaches the interactor through the view's presenter, so it only works after initModule has run
 * for that view. start opens one of two activities depending on search mode.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.content.Context
import android.content.Intent
import im.grouvi.app.entity.User
import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * The listings module with the controllers wiring logic.
 */
object ManageAppAdminsModule {

    class QueryTermTooShort : Throwable()

    /**
     * isAdmin and avatarThumb are var, so an item can be changed in place after a role switch or
     * reload without building a new instance.
     */
    data class AppUserItem(val id: Long, val title: String, var isAdmin: Boolean, var avatarThumb: String? = null)

    interface PresenterInterface {
        var view: ManageAppAdminsModule.ViewInterface
        val router: ManageAppAdminsModule.RouterInterface
        val interactor: ManageAppAdminsModule.InteractorInterface

        fun start()
        fun reloadItems()
        fun loadMore()

        fun toggleItem(position: Int)
        fun clickItem(position: Int)
        fun queryEntered(q: String)
    }

    /**
     * The ViewInterface - allows the controller to coordinate view updates.
     */
    interface ViewInterface {
        var presenter: ManageAppAdminsModule.PresenterInterface
        fun setUserItems(items: List<ManageAppAdminsModule.AppUserItem>)
        fun displayError(error: Int)
        fun hideError()
        fun hideListLoadingSpinner()
        fun clearList()
    }

    /**
     * The InteractorInterface - allows the controller to load users and switch their app roles.
     */
    interface InteractorInterface {
        var delegate: ManageAppAdminsModule.InteractorDelegateInterface
        var dataManager: ManageAppAdminsModule.UsersManagerInterface
        fun retrieveUserItems(page: Int, limit: Int,  query: String = "")
        fun switchUserAppRole(appUserItem: ManageAppAdminsModule.AppUserItem)
        fun enableSearchMode()
        fun clear()
    }

    interface UsersManagerInterface  {
        fun getUsers(page: Int, limit: Int, query: String = ""): Flowable<List<User>>
        fun memberize(userId: Long): Completable
        fun adminize(userId: Long): Completable
    }

    interface InteractorDelegateInterface {
        /**
         * The page number travels with the items so the receiver can tell which page a result
         * belongs to.
         */
        fun didRetrieveItems(items: List<ManageAppAdminsModule.AppUserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)

        /**
         * Receives the item whose role was switched, as handed to switchUserAppRole.
         */
        fun didItemUpdate(appUserItem: ManageAppAdminsModule.AppUserItem)
        fun failureItemUpdate(throwable: Throwable)
    }

    /**
     * The RouterInterface - allows the controller to navigate to next screens.
     */
    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    /**
     * The initialization method for the Manage App Admins module.
     */
    fun initModule(view: ManageAppAdminsModule.ViewInterface,
                   router: ManageAppAdminsModule.RouterInterface,
                   searchModeEnabled: Boolean) {

        val interactor = ManageAppAdminsInteractor()
        val presenter = ManageAppAdminsPresenter(interactor, router)

        // View and presenter reference each other, so both assignments are needed before the view
        // can forward events or receive updates.
        view.presenter = presenter
        presenter.view = view

        // Delegate and data source are set before search mode is enabled, so enableSearchMode
        // already sees a fully wired interactor.
        interactor.delegate = presenter
        interactor.dataManager = UsersManager()
        if (searchModeEnabled) interactor.enableSearchMode()
    }

    /**
     * Clears all subscriptions of the presenter's interactor.
     */
    fun destroyModule(view: ManageAppAdminsModule.ViewInterface) {
        // Depends on view.presenter having been set by initModule; the view itself is not
        // otherwise touched.
        view.presenter.interactor.clear()
    }

    /**
     * searchModeEnabled only chooses which activity class to launch and is not put into the
     * Intent; it defaults to the plain listing.
     */
    fun start(context: Context, searchModeEnabled: Boolean = false) {
        if (searchModeEnabled) {
            val searchIntent = Intent(context, SearchAppAdminsActivity::class.java)
            context.startActivity(searchIntent)
        } else {
            val intent = Intent(context, ManageAppAdminsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
