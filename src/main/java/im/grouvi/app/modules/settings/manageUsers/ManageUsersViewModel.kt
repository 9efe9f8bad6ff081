/*
 * Connects a ManageUsersModule presenter to Android views. Calls the presenter makes through the
 * view and router interfaces become LiveData values that an activity observes, and the public
 * methods pass user actions back to the presenter. The ViewModel survives configuration changes,
 * so init sets the module up only once and onCleared tears it down before the base cleanup runs.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageUsersViewModel: BaseViewModel(), ManageUsersModule.ViewInterface, ManageUsersModule.RouterInterface {

    /**
     * This is lateinit, so calling reloadList, loadMore, setQuery or a toggle before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var presenter: ManageUsersModule.PresenterInterface

    var itemsLiveData: MutableLiveData<List<ManageUsersModule.UserItem>> = MutableLiveData()
    var openProfileLiveEvent: SingleLiveEvent<Long> = SingleLiveEvent()
    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var hideErrorLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    var clearListLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    /**
     * This is plain MutableLiveData, not a SingleLiveEvent, so it keeps the value true and
     * delivers it again to any observer that subscribes later.
     */
    var hideListLoadingSpinnerLiveEvent: MutableLiveData<Boolean> = MutableLiveData()

    fun init(searchModeEnabled: Boolean) {
        if (inited)
            return

        inited = true

        // This instance is passed twice, once as the view and once as the router.
        ManageUsersModule.initModule(this, this, searchModeEnabled)
    }

    fun reloadList() {
        presenter.reloadItems()
    }

    override fun onCleared() {
        ManageUsersModule.destroyModule(this)

        super.onCleared()
    }

    override fun setItems(items: List<ManageUsersModule.UserItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun hideError() {
        hideErrorLiveEvent.call()
    }

    override fun hideListLoadingSpinner() {
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun openProfile(userId: Long) {
        openProfileLiveEvent.value = userId
    }

    override fun clearList() {
        clearListLiveEvent.call()
    }

    /// Public API

    fun toggleVerify(userItem: ManageUsersModule.UserItem) {
        presenter.toggleVerify(userItem)
    }

    fun toggleBlock(userItem: ManageUsersModule.UserItem) {
        presenter.toggleBlock(userItem)
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun setQuery(query: String) {
        presenter.queryEntered(query)
    }

}
