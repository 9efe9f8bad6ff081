/*
 * Two lists share one screen, the counters and the groups, and show switches between them, with
 * null meaning the counters. Group lists come from load, which records the query in searchText and
 * shows a reply only if searchText still matches, so the latest request wins. The search field
 * drives the screen: three or more characters search, one or two show an empty group list, and an
 * empty field returns to the counters. Back from a counter's groups returns to the counters
 * instead of leaving.
 */
package im.grouvi.app.ui.activities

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

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.GroupChannel

/**
 * Find groups: the explore counters (recommended, new, popular) while the search is empty; a
 * counter's groups, or from 3 characters the groups whose name holds the text; a tap opens the
 * group's chat.
 */
class ExploreActivity : ToolbarActivity() {
    override val layoutResourceId get() = R.layout.activity_user_explore

    /**
     * These back the two adapters and are changed only in main-thread callbacks, each followed by
     * notifyDataSetChanged.
     */
    val exploreItems = ArrayList<ExploreItem>()
    val groups = ArrayList<GroupChannel>()
    /** The text the shown groups were searched by; null for a counter's groups. */
    private var searchText: String? = null
    private lateinit var exploreList: RecyclerView
    private lateinit var groupList: RecyclerView

    private val exploreAdapter = object : RecyclerView.Adapter<ExploreItemViewHolder>() {
        override fun getItemCount() = exploreItems.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ExploreItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_holder_explore_item, parent, false)) { load(kinds[it], null) }
        override fun onBindViewHolder(holder: ExploreItemViewHolder, position: Int) = holder.bind(exploreItems[position])
    }

    private val groupAdapter = object : RecyclerView.Adapter<ChannelViewHolder>() {
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(ChannelViewHolder.layoutResourceId, parent, false),
            { if (it != RecyclerView.NO_POSITION) AbstractChatActivity.start(this@ExploreActivity, channel = groups[it]) })
        // searchText is passed to the holder with each group; it is null for a counter's list.
        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) = holder.bind(groups[position], searchText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.channel_items_search_groups)
        exploreList = findViewById<RecyclerView>(R.id.explore_list).apply { layoutManager = LinearLayoutManager(context); adapter = exploreAdapter }
        groupList = findViewById<RecyclerView>(R.id.recycler_view).apply { layoutManager = LinearLayoutManager(context); adapter = groupAdapter }
        findViewById<EditText>(R.id.search_field).apply {
            setHint(R.string.explore_groups_search_hint)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    val text = s.toString().trim()
                    // Set before any load, so a pending reply for an older text no longer matches
                    // and is dropped.
                    searchText = text
                    // For example, "ab" shows an empty group list, "abc" starts a search and ""
                    // goes back to the counters.
                    if (text.length >= 3) load("search", text) else show(if (text.isEmpty()) null else emptyList())
                }
            })
        }
        subscribe(ApiClient.service.getExploreGroupCounts(), object : ApiAppSubscriber<Map<String, Int>>() {
            override fun onSuccess(result: Map<String, Int>) {
                // A missing count becomes 0, and the three items are appended once, when the
                // counts arrive.
                exploreItems += listOf(ExploreItem.RecommendedGroups(result["recommended"] ?: 0), ExploreItem.NewGroups(result["new"] ?: 0),
                    ExploreItem.PopularGroups(result["popular"] ?: 0))
                exploreAdapter.notifyDataSetChanged()
            }
        })
    }

    /** Shows these groups, or the counters for null. */
    private fun show(list: List<GroupChannel>?) {
        groups.clear()
        list?.let { groups += it }
        groupAdapter.notifyDataSetChanged()
        exploreList.visibility = if (list == null) View.VISIBLE else View.GONE
        groupList.visibility = if (list == null) View.GONE else View.VISIBLE
    }

    private fun load(kind: String, query: String?) {
        // Null for a counter's list, which is also what onBackPressed checks to treat the list as
        // a counter's.
        searchText = query
        subscribe(ApiClient.service.exploreGroups(kind, query, 1, LIMIT), object : ApiAppSubscriber<List<GroupChannel>>() {
            // An answer for a text that has since changed is dropped.
            override fun onSuccess(result: List<GroupChannel>) { if (searchText == query) show(result) }
        })
    }

    /**
     * Only a counter's list, where searchText is null, goes back to the counters; from search
     * results or from the counters, back leaves the screen.
     */
    override fun onBackPressed() = if (groupList.visibility == View.VISIBLE && searchText == null) show(null) else super.onBackPressed()

    companion object {
        // The page size; every load asks for page 1 only.
        private const val LIMIT = 30
        /** The server's list for each counter, in the counters' order. */
        private val kinds = listOf("recommended", "new", "popular")

        /** People are found in UserExploreActivity. */
        fun start(context: Context, users: Boolean) =
            if (users) UserExploreActivity.start(context) else context.startActivity(Intent(context, ExploreActivity::class.java))
    }
}
