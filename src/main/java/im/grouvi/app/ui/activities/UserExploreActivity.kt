/*
 * Shows one of two lists under a search field: the explore counters while the field is empty, and
 * the search results otherwise. Both adapters read their items straight from UserExploreViewModel.
 * The activity only redraws them when the view model's live events fire. Taps go back through the
 * view model, which answers with events that open the users list, a chat or a profile.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.R
import im.grouvi.app.adapters.UserSearchAdapter
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.UserExploreViewModel

/** Find people: the explore counters while the search is empty, else direct chats and users matching it. */
class UserExploreActivity : ToolbarActivity() {
    private lateinit var viewModel: UserExploreViewModel

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    /**
     * Runs inside ToolbarActivity.onCreate before that calls getBaseViewModel, so the lateinit
     * field is set before it is first read. The same view model then also drives the login sheet.
     */
    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(UserExploreViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // layoutResourceId is left at 0, so ToolbarActivity sets no layout and it is set here
        // instead.
        setContentView(R.layout.activity_user_explore)
        setToolbarTitle(R.string.main_contacts_search_title)

        // Rows read viewModel.exploreItems by position, and a tap hands the item to
        // onExploreItemClick rather than acting here.
        val exploreAdapter = object : RecyclerView.Adapter<ExploreItemViewHolder>() {
            override fun getItemCount() = viewModel.exploreItems.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ExploreItemViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_holder_explore_item, parent, false)) { viewModel.onExploreItemClick(it) }
            override fun onBindViewHolder(holder: ExploreItemViewHolder, position: Int) = holder.bind(viewModel.exploreItems[position])
        }
        val exploreList = findViewById<RecyclerView>(R.id.explore_list)
        exploreList.layoutManager = LinearLayoutManager(this)
        exploreList.adapter = exploreAdapter

        val searchAdapter = UserSearchAdapter(viewModel)
        val searchList = findViewById<RecyclerView>(R.id.recycler_view)
        searchList.layoutManager = LinearLayoutManager(this)
        searchList.adapter = searchAdapter
        // The decoration draws sticky section headers that the adapter supplies for its items.
        searchList.addItemDecoration(StickyRecyclerHeadersDecoration(searchAdapter))

        findViewById<EditText>(R.id.search_field).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change updates the view model's query. An empty field, for example after
            // deleting the last letter, swaps back to the explore list.
            override fun afterTextChanged(s: Editable) {
                viewModel.query = s.toString()
                exploreList.visibility = if (s.isEmpty()) View.VISIBLE else View.GONE
                searchList.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })

        viewModel.countersFetchedLiveEvent.observe(this, Observer { exploreAdapter.notifyDataSetChanged() })
        viewModel.searchItemsLiveEvent.observe(this, Observer { searchAdapter.notifyDataSetChanged() })
        // A recommended-users counter opens the recommended list, and any other counter opens the
        // new-users list.
        viewModel.counterItemClickLiveEvent.observe(this, Observer { item ->
            item?.let { UsersListActivity.start(this, it is ExploreItem.RecommendedUsers) }
        })
        viewModel.openItemLiveEvent.observe(this, Observer { item ->
            item?.let { AbstractChatActivity.start(this, it.membership, it.channel) }
        })
        viewModel.openUserLiveEvent.observe(this, Observer { user -> user?.let { ProfileActivity.start(this, it) } })
        // Called on every creation, after all observers are attached.
        viewModel.init()
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, UserExploreActivity::class.java))
    }
}
