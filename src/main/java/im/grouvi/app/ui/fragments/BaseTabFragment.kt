package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.BaseViewModel

/**
 * A tab of the main screen, at the pager position given in its "position" argument. Subclasses
 * set up their view model in onPreCreate and their toolbar in builder.
 */
abstract class BaseTabFragment : Fragment() {

    /** Whether this tab is the one on screen. */
    var isActive = false
        private set

    open fun getBaseViewModel(): BaseViewModel? = null

    abstract fun builder(): FragmentToolbar

    open fun onPreCreate() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        onPreCreate()
        super.onCreate(savedInstanceState)
        getBaseViewModel()?.loginLiveEvent?.observe(this, Observer { title ->
            activity?.let { LoginHelper.showLogin(it, title) }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        builder().applyTo(view)
    }

    fun setActive(active: Boolean) {
        isActive = active
    }

    /** Shows the count on this tab's item in the bottom bar; zero hides it. */
    fun setBadgeCounter(count: Int) {
        (activity as? MainActivity)?.setBadgeCounter(arguments?.getInt("position") ?: 0, count)
    }
}
