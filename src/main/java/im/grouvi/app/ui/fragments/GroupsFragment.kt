/*
 * Mirrors the Directs tab for group chats: onPreCreate gets the GroupsViewModel scoped to this
 * fragment, sets its mode from the arguments written by newInstance, then calls init, which
 * returns early on a kept model so a recreated fragment does not subscribe or sync again. The
 * adapter and abstractViewModel both read the lateinit field, so they are usable only after
 * onPreCreate.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.ui.activities.ExploreActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.GroupsViewModel

/** The Groups tab: the user's group chats. */
class GroupsFragment : AbstractChannelItemsFragment() {
    private lateinit var viewModel: GroupsViewModel
    override val abstractViewModel: AbstractChannelItemsViewModel get() = viewModel
    override val abstractAdapter by lazy { AbstractChannelItemsAdapter(viewModel) }

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(GroupsViewModel::class.java)
        viewModel.mode = AbstractChannelItemsViewModel.Mode.valueOf(arguments!!.getString(keyMode)!!)
        viewModel.init()
    }

    override fun builder(): FragmentToolbar = FragmentToolbar.Builder()
        .withId(phill.app.R.id.toolbar)
        .withTitleId(R.id.toolbar_title)
        .withTitle(R.string.tab_groups)
        .build()

    override fun onSearchClicked() {
        // Does nothing once the fragment is detached, since activity is then null.
        activity?.let { ExploreActivity.start(it, users = false) }
    }

    override fun showActionMenu(channelItem: ChannelItem) {
        // Throws ClassCastException if the host is not an AppCompatActivity.
        BottomContextMenuFragmentNew.show(activity as AppCompatActivity, viewModel.getMenuItems(channelItem))
    }

    companion object {
        fun newInstance(mode: AbstractChannelItemsViewModel.Mode, position: Int = 0) = GroupsFragment().apply {
            arguments = Bundle().apply {
                putString(keyMode, mode.name)
                putInt("position", position)
            }
        }
    }
}
