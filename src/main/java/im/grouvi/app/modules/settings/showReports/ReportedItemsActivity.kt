/*
 * Fetches the reported items of one kind from the server and lists them. Each row shows the item's
 * title, report count and avatar, and a tap hands that item's reports to the reports screen.
 * ReportedItem is the parsed server record, and the list held in items is replaced whole when the
 * response arrives.
 */
package im.grouvi.app.modules.settings.showReports

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.annotations.SerializedName

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Report
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.extensions.UserAvatarView

/** A reported user or group with the reports on it. */
class ReportedItem {
    /**
     * The defaults stay in place for any field the response does not fill.
     */
    var id = 0L
    var title = ""
    /**
     * Filled from the JSON key avatar_thumb; it stays null when the response has none.
     */
    @SerializedName("avatar_thumb") var avatarThumb: String? = null
    var reports = listOf<Report>()
}

/** The reported users or groups ("users" or "groups"), most reported first; a tap shows the reports. */
class ReportedItemsActivity : ToolbarActivity() {

    override val layoutResourceId get() = R.layout.activity_manage_items

    var items = listOf<ReportedItem>()
    /**
     * Looked up lazily, at first use in onCreate after super.onCreate, not when the activity is
     * constructed.
     */
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kind = intent.getStringExtra(EXTRA_KIND)
        // Only the exact value USERS gets the users title. Any other kind, including a missing
        // extra, gets the groups title, and the same kind is still sent to the server.
        setToolbarTitle(if (kind == USERS) R.string.settings_admin_reported_users else R.string.settings_admin_reported_groups)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_user_item, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                // For example, an item titled Admins with three reports reads Admins followed by
                // the plural string for 3 in parentheses.
                holder.itemView.findViewById<TextView>(R.id.title).text =
                    "${item.title} (${App.sp(R.plurals.settings_admin_n_reports, item.reports.size)})"
                // The avatar's color is derived from the item's id.
                holder.itemView.findViewById<UserAvatarView>(R.id.avatar).loadItem(item.avatarThumb, item.title, ColorHelper.colorForId(item.id))
                holder.itemView.setOnClickListener { ShowReportsModule.start(this@ReportedItemsActivity, item.reports) }
            }
        }
        subscribe(ApiClient.service.getReportedItems(kind), object : ApiAppSubscriber<List<ReportedItem>>() {
            override fun onSuccess(result: List<ReportedItem>) {
                items = result
                recyclerView.adapter!!.notifyDataSetChanged()
                if (result.isEmpty()) findViewById<TextView>(R.id.info_text).apply { setText(R.string.settings_admin_reports_none); visibility = View.VISIBLE }
            }
        })
    }

    companion object {
        private const val EXTRA_KIND = "kind"
        const val USERS = "users"
        const val GROUPS = "groups"

        fun start(context: Context, kind: String) {
            context.startActivity(Intent(context, ReportedItemsActivity::class.java).putExtra(EXTRA_KIND, kind))
        }
    }
}
