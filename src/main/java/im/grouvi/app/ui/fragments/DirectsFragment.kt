package im.grouvi.app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel

/** The Directs tab: the user's direct chats. Its content comes with the work on that tab; for now it shows under its title. */
class DirectsFragment : BaseTabFragment() {

    override fun builder(): FragmentToolbar = FragmentToolbar.Builder()
        .withId(phill.app.R.id.toolbar)
        .withTitleId(R.id.toolbar_title)
        .withTitle(R.string.tab_directs)
        .build()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tab, container, false)

    companion object {
        fun newInstance(mode: AbstractChannelItemsViewModel.Mode, position: Int = 0) = DirectsFragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
            }
        }
    }
}
