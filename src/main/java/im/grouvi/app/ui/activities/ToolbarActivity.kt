package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.os.Bundle
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.viewmodels.BaseViewModel

/**
 * A screen under the toolbar. Subclasses set up their view model in onPreCreate, and may name
 * their content layout in layoutResourceId; a login request from the view model opens the login
 * sheet.
 */
abstract class ToolbarActivity : ToolbarActivityOld() {
    open val layoutResourceId: Int = 0

    open fun onPreCreate() {}

    open fun getBaseViewModel(): BaseViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        onPreCreate()
        super.onCreate(savedInstanceState)
        if (layoutResourceId != 0) setContentView(layoutResourceId)
        getBaseViewModel()?.loginLiveEvent?.observe(this, Observer { LoginHelper.showLogin(this, it) })
    }
}
