/*
 * Shows the pending join requests of one group channel and lets the view model drive the screen.
 * The channel arrives as a JSON intent extra written by getIntent, is parsed here and handed to
 * the view model's init, with an empty GroupChannel used when it is missing or unparsable. The
 * list adapter reads from the view model itself. Live events from the view model then refresh the
 * list, close the screen, open a profile, switch between list and info text, or show an error
 * dialog.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.JoinRequestsAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.JoinRequestsViewModel

class JoinRequestsActivity : ToolbarActivity() {

    private lateinit var adapter: JoinRequestsAdapter
    private lateinit var viewModel: JoinRequestsViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var infoTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_requests)

        viewModel = ViewModelProviders.of(this).get(JoinRequestsViewModel::class.java)

        // The adapter is given the view model rather than a list, so it reads its rows from the
        // view model. Stable ids let RecyclerView keep track of each row across the full refreshes
        // below.
        adapter = JoinRequestsAdapter(viewModel)
        adapter.setHasStableIds(true)

        // A missing extra and malformed JSON both end up as null here.
        val channelString = intent.getStringExtra(keyChannel)
        val channel: GroupChannel? = if (channelString != null) {
            try {
                GsonFactory.gson.fromJson<GroupChannel?>(channelString, object : TypeToken<GroupChannel>() {}.type)
            } catch (ex: JsonParseException) {
                ex.printStackTrace()
                null
            }
        } else null
        // The fallback means init always receives a channel. Init must run before the next lines
        // read viewModel.channel for the subtitle.
        viewModel.init(channel ?: GroupChannel())

        setToolbarTitle(R.string.group_group_info_pending_request_title)
        setToolbarSubTitle(SpannableString(viewModel.channel.name))

        recyclerView = findViewById(phill.app.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        infoTextView = findViewById(phill.app.R.id.info_text_view)

        // Each requests event redraws the whole list rather than single rows.
        viewModel.requestsLiveEvent.observe(this, Observer { adapter.notifyDataSetChanged() })
        viewModel.finishLiveEvent.observe(this, Observer { finish() })
        viewModel.openUserLiveEvent.observe(this, Observer { ProfileActivity.start(this@JoinRequestsActivity, it) })
        viewModel.infoTextLiveEvent.observe(this, Observer { syncInfoText() })
        // Error events with a null payload are ignored; the others show an alert tagged
        // "error_alert".
        viewModel.errorLiveEvent.observe(this, Observer {
            it?.let {
                AlertDialogFragment.newAlertMessage(it)
                        .show(supportFragmentManager, "error_alert")
            }
        })
    }

    /**
     * A non-null infoText is resolved through App.s and replaces the list on screen. When it is
     * null, the list comes back and is redrawn.
     */
    private fun syncInfoText() {
        viewModel.infoText?.also {
            infoTextView.text = App.s(it)
            infoTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } ?: run {
            infoTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        val keyChannel = "channel"

        /**
         * This is the counterpart to the parsing in onCreate: both sides must use keyChannel and
         * the same JSON form of GroupChannel.
         */
        fun getIntent(context: Context, channel: GroupChannel): Intent {
            val intent = Intent(context, JoinRequestsActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            return intent
        }
    }
}
