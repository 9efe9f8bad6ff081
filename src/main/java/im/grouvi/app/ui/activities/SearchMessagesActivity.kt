/*
 * Searches the messages of one channel. The channel and an optional membership arrive as JSON
 * intent extras and are handed to SearchMessagesViewModel, which holds the query, the selected
 * filter and the info text. The activity observes the view model's events to refresh the results
 * adapter, and syncUI switches between an info message, the filter list and the results. The
 * toolbar search field writes the trimmed query into the view model, and back presses clear the
 * query, then the filter, before the screen closes.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.FilteredMessagesAdapter
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.adapters.SearchMessageFiltersAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Membership
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.SearchMessagesViewModel

class SearchMessagesActivity : AbstractMessagesActivity() {
    private lateinit var searchView: SearchView
    private lateinit var viewModel: SearchMessagesViewModel
    private lateinit var adapter: FilteredMessagesAdapter
    private lateinit var filterAdapter: SearchMessageFiltersAdapter
    private lateinit var filterRecyclerView: RecyclerView
    private lateinit var chatLayout: FrameLayout
    private lateinit var infoTextView: TextView
    private lateinit var rootView: View

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(SearchMessagesViewModel::class.java)

        // A missing or unparseable channel extra ends as null and the !! throws, so the screen
        // cannot open without a valid channel.
        val channel: Channel = intent.getStringExtra(keyChannel)?.let {
            try {
                GsonFactory.gson.fromJson<Channel>(it, object : TypeToken<Channel>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }!!
        // Membership is optional: absent or unparseable JSON just leaves it null.
        val membership: Membership? = intent.getStringExtra(keyMembership)?.let {
            try {
                GsonFactory.gson.fromJson<Membership>(it, object : TypeToken<Membership>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }
        viewModel.init(channel, membership)
        // These are set before super.onPreCreate so that the messagesViewModel and messagesAdapter
        // overrides, which return these lateinit fields, are ready if the base class reads them
        // there.
        adapter = FilteredMessagesAdapter(viewModel, this)
        filterAdapter = SearchMessageFiltersAdapter(viewModel)

        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filterRecyclerView = findViewById(R.id.filter_items_recyclerview)
        chatLayout = findViewById(R.id.partial_chat_layout)
        infoTextView = findViewById(phill.app.R.id.info_text)
        rootView = findViewById(R.id.content_wrapper)

        filterRecyclerView.adapter = filterAdapter
        filterRecyclerView.layoutManager = LinearLayoutManager(this)

        hideKeyboardOnTouch(rootView)

        // A full reload redraws every row, and syncUI then picks the visible panel.
        viewModel.itemsLiveEvent.observe(this, android.arch.lifecycle.Observer {
            adapter.notifyDataSetChanged()
            syncUI()
        })

        // The event carries the count of rows added at the top; 5 means positions 0 to 4 are
        // announced as new.
        viewModel.itemsInsertedLiveEvent.observe(this, android.arch.lifecycle.Observer {
            it?.let {
                adapter.notifyItemRangeInserted(0, it)
                syncUI()
            }
        })

        viewModel.infoTextLiveEvent.observe(this, android.arch.lifecycle.Observer {
            syncUI()
        })

        // Opens the chat for the same channel at the clicked message's serial.
        viewModel.messageClickLiveEvent.observe(this, android.arch.lifecycle.Observer {
            it?.let {
                AbstractChatActivity.start(this, null, viewModel.channel, null, it.serial)
            }
        })

        // Moving focus from the field to the root view hides the keyboard without clearing the
        // query.
        viewModel.hideKeyboardLiveEvent.observe(this, android.arch.lifecycle.Observer {
            searchView.clearFocus()
            rootView.requestFocus()
        })
    }

    override fun onResume() {
        super.onResume()
        // When results already exist, the search field is unfocused so they are not covered on
        // return. A recreated screen resumes before its menu makes the field.
        if (viewModel.items.isNotEmpty() && ::searchView.isInitialized) {
            searchView.clearFocus()
        }
    }

    override fun onBackPressed() {
        // Back works in steps: a non-empty query is cleared first, then a selected filter with its
        // info text, and only then does the activity close. setQuery also fires onQueryTextChange,
        // which writes the empty query to the view model.
        if (searchView.query.length > 0) {
            searchView.setQuery("", true)
            syncUI()
        } else if (viewModel.selectedFilter != null) {
            viewModel.selectedFilter = null
            viewModel.infoText = null
            syncUI()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_messages, menu)
        configureSearchMenu(menu, R.string.chat_search_placeholder)
        return true
    }

    private fun configureSearchMenu(menu: Menu, @StringRes hint: Int) {
        val item = menu.findItem(R.id.search_button)
        searchView = item.actionView as SearchView
        // Lets the expanded field take the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint = App.s(hint)
        // Keeps the keyboard from opening a full-screen edit box, as in landscape, so the results
        // stay visible.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        item.expandActionView()
        // The query lives in the view model and so survives recreation; it is put back into the
        // field without submitting, and the panels are resynced.
        if (query.isNotBlank()) {
            item.expandActionView()
            searchView.setQuery(query, false)
            syncUI()
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // The query is stored trimmed and only when it differs, so typing "abc " after
                // "abc" leaves the view model untouched.
                val trimmed = newText.trim()
                if (trimmed != query) {
                    query = trimmed
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to the SearchView's default handling; the search
                // follows text changes instead.
                return false
            }
        })
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            // Collapsing the field acts as one back step, and returning false keeps the field
            // expanded.
            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                onBackPressed()
                return false
            }
        })
    }

    /**
     * Backed by the view model rather than a field, so the text outlives activity recreation.
     */
    var query: String
        get() {
            return viewModel.query
        }
        set(value) {
            viewModel.query = value
        }

    /**
     * There are three states. An info text hides everything else, an empty query with no filter
     * shows the filter list, and any query or filter shows the results. For example, an empty
     * query with a filter selected shows the results panel.
     */
    private fun syncUI() {
        if (viewModel.infoText != null) {
            viewModel.infoText?.let { infoTextView.text = App.s(it) }
            infoTextView.visibility = View.VISIBLE
            filterRecyclerView.visibility = View.GONE
            chatLayout.visibility = View.GONE
        } else {
            infoTextView.visibility = View.GONE
            val queryEmpty = query.isEmpty()
            filterRecyclerView.visibility = if (queryEmpty && viewModel.selectedFilter == null) View.VISIBLE else View.GONE
            chatLayout.visibility = if (queryEmpty && viewModel.selectedFilter == null) View.GONE else View.VISIBLE
        }
    }

    override val messagesViewModel: AbstractMessagesViewModel
        get() = viewModel

    override val messagesAdapter: MessagesAdapter
        get() = adapter

    override val contentResourceId = R.layout.activity_search_messages

    companion object {
        private const val keyChannel = "channel"
        private const val keyMembership = "membership"

        /**
         * Passes the channel and the optional membership as JSON strings under the keys that
         * onPreCreate reads; a null membership is simply left out.
         */
        fun start(context: Context, channel: Channel, membership: Membership?) {
            val intent = Intent(context, SearchMessagesActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            membership?.let {
                intent.putExtra(keyMembership, it.toJsonString())
            }
            context.startActivity(intent)
        }
    }
}
