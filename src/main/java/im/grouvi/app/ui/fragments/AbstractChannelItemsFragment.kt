/*
 * Shows a view model's channel items in a list with sticky headers, and turns the view model's
 * events into UI actions: list refreshes, a badge count, error alerts, an item action menu,
 * opening a chat and a toolbar progress bar while syncing. Subclasses supply the adapter and the
 * view model. Observers are registered once in onCreate against the fragment's lifecycle, while
 * the list and progress views are built in onCreateView. LiveData delivers only while the fragment
 * is started, which comes after onCreateView, so the lateinit views are set by the time an event
 * touches them.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.BaseViewModel

abstract class AbstractChannelItemsFragment : BaseTabFragment() {
    companion object {
        const val keyMode = "mode"
    }

    abstract val abstractAdapter: AbstractChannelItemsAdapter
    abstract fun onSearchClicked()
    override fun getBaseViewModel(): BaseViewModel? {
        return abstractViewModel
    }

    abstract fun showActionMenu(channelItem: ChannelItem)
    abstract val abstractViewModel: AbstractChannelItemsViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbarProgressBar: View
    protected var toolbar: Toolbar? = null
    private var fab: FloatingActionButton? = null
    private var headersObserver: RecyclerView.AdapterDataObserver? = null
    var title: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An items event may be the first with a non-empty list, so headers are tried before the
        // whole list is redrawn.
        abstractViewModel.itemsLiveEvent.observe(this, Observer {
            addRecommendedHeader()
            abstractAdapter.notifyDataSetChanged()
        })
        // Defined items only redraw the list and never attach headers.
        abstractViewModel.definedItemsLiveEvent.observe(this, Observer {
            abstractAdapter.notifyDataSetChanged()
        })
        // A null badge value is ignored, so the last counter stays as it was.
        abstractViewModel.badgeLiveEvent.observe(this, Observer {
            if (it != null) {
                setBadgeCounter(it)
            }
        })

        // Nothing is shown for a null message, and the alert goes through the activity's fragment
        // manager under the tag "error_alert".
        abstractViewModel.errorLiveEvent.observe(this, Observer {
            it?.let {
                AlertDialogFragment.newAlertMessage(it)
                    .show(activity?.supportFragmentManager, "error_alert")
            }
        })

        abstractViewModel.showItemMenuLiveEvent.observe(this, Observer {
            if (it != null) {
                showActionMenu(it)
            }
        })

        // Opening a chat needs the activity as context, so the event is dropped while the fragment
        // is detached.
        abstractViewModel.openItemLiveEvent.observe(this, Observer { item ->
            if (item != null) {
                activity?.let {
                    AbstractChatActivity.start(it, item.membership, item.channel)
                }
            }
        })

        abstractViewModel.syncingLiveData.observe(this, Observer {
            if (it != null) {
                // True shows the bar and false removes it from the layout; null leaves it
                // unchanged.
                toolbarProgressBar.visibility = if (it) View.VISIBLE else View.GONE
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_memberships_with_toolbar, container, false)
        toolbarProgressBar = v.findViewById(R.id.toolbar_progress_bar)
        // RecyclerView throws if stable ids are changed while the adapter has observers, so this
        // runs before the adapter is attached to the list.
        abstractAdapter.setHasStableIds(true)
        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.adapter = abstractAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // With no animator, item changes are drawn at once without animation.
        recyclerView.itemAnimator = null

        // Without search the fab stays null and no scroll listener is added.
        if (abstractViewModel.isSearchAvailable) {
            fab = v.findViewById(R.id.fab)
            fab?.visibility = View.VISIBLE
            fab?.setOnClickListener {
                onSearchClicked()
            }
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Scrolling down, say dy = 12, hides the button, and dy = -12 shows it again;
                    // dy = 0 leaves it as it is.
                    when {
                        dy > 0 -> fab?.hide()
                        dy < 0 -> fab?.show()
                    }
                }
            })
        }

        // A view made again for the same adapter gets its headers back at once.
        addRecommendedHeader()
        return v;
    }

    private fun addRecommendedHeader() {
        // The decoration count serves as an "already attached" flag. The sticky header decoration
        // and its observer are added at most once per view, and only after items is non-empty.
        if (recyclerView.itemDecorationCount == 0 && abstractViewModel.items.size > 0) {
            // The observer overrides only onChanged, so header caches are rebuilt on
            // notifyDataSetChanged, which is the call every observer above uses.
            val headersDecor = StickyRecyclerHeadersDecoration(abstractAdapter)
            recyclerView.addItemDecoration(headersDecor)
            headersObserver = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    headersDecor.invalidateHeaders()
                }
            }.also { abstractAdapter.registerAdapterDataObserver(it) }
        }
    }

    /**
     * The adapter outlives the view: the old list and its header observer let go of it, so a new
     * view can set stable ids and its own headers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView.adapter = null
        headersObserver?.let { abstractAdapter.unregisterAdapterDataObserver(it) }
        headersObserver = null
    }

}
