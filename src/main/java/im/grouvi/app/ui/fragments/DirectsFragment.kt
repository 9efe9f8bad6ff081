/*
 * Supplies the shared chat-list fragment with a DirectsViewModel and the adapter over it.
 * onPreCreate must run before abstractViewModel or abstractAdapter are read, since both go through
 * the lateinit field; it also copies the mode saved by newInstance into the model before init.
 * Search opens the user explorer, and a row's action menu is built by the model.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.ui.activities.UserExploreActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.DirectsViewModel

/** The Directs tab: the user's direct chats. */
class DirectsFragment : AbstractChannelItemsFragment() {
    private lateinit var viewModel: DirectsViewModel
    override val abstractViewModel: AbstractChannelItemsViewModel get() = viewModel
    /**
     * Lazy, so the adapter is built on first use, after viewModel is set.
     */
    override val abstractAdapter by lazy { AbstractChannelItemsAdapter(viewModel) }

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(DirectsViewModel::class.java)
        // Throws if the fragment was made without newInstance's arguments or the saved name
        // matches no Mode.
        viewModel.mode = AbstractChannelItemsViewModel.Mode.valueOf(arguments!!.getString(keyMode)!!)
        viewModel.init()
    }

    override fun builder(): FragmentToolbar = FragmentToolbar.Builder()
        .withId(phill.app.R.id.toolbar)
        .withTitleId(R.id.toolbar_title)
        .withTitle(R.string.tab_directs)
        .build()

    override fun onSearchClicked() {
        activity?.let { UserExploreActivity.start(it) }
    }

    override fun showActionMenu(channelItem: ChannelItem) {
        BottomContextMenuFragmentNew.show(activity as AppCompatActivity, viewModel.getMenuItems(channelItem))
    }

    companion object {
        fun newInstance(mode: AbstractChannelItemsViewModel.Mode, position: Int = 0) = DirectsFragment().apply {
            arguments = Bundle().apply {
                putString(keyMode, mode.name)
                putInt("position", position)
            }
        }
    }
}
