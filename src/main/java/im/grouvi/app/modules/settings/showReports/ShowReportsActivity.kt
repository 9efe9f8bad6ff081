/*
 * Shows the reports passed in by start as a list and serves as both the view and the router of its
 * module. The reports travel as a JSON string extra. onCreate parses them back and hands them to
 * the module, whose presenter fills the list and turns taps into profile openings by user id.
 */
package im.grouvi.app.modules.settings.showReports

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Report
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity

/** The reports on one user or group: reporter, date and reason. */
class ShowReportsActivity : ToolbarActivity(), ShowReportsModule.ViewInterface, ShowReportsModule.RouterInterface {

    override lateinit var presenter: ShowReportsModule.PresenterInterface

    override val layoutResourceId get() = R.layout.activity_manage_items

    /**
     * The listener reads presenter only when a row is tapped, so the adapter can be built before
     * presenter is set.
     */
    val adapter = ShowReportsAdapter(object : ShowReportsAdapter.Listener {
        override fun onItemClick(position: Int) = presenter.onReportItemClick(position)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_reports)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The TypeToken keeps the element type Report for Gson, which a plain List class would
        // lose to erasure.
        val reports: List<Report> = GsonFactory.gson.fromJson(intent.getStringExtra(EXTRA_REPORTS), object : TypeToken<List<Report>>() {}.type)
        // presenter is lateinit and start() reads it next, so the module must be set up first.
        ShowReportsModule.initModule(this, this, reports)
        presenter.start()
    }

    override fun onDestroy() {
        ShowReportsModule.destroyModule(this)
        super.onDestroy()
    }

    override fun setReportItems(reportItems: List<ShowReportsModule.ReportItem>) {
        adapter.items = reportItems
        adapter.notifyDataSetChanged()
    }

    override fun displayError(error: Int) {
        findViewById<TextView>(R.id.info_text).apply { setText(error); visibility = View.VISIBLE }
    }

    override fun openProfile(userId: Long) = ProfileActivity.start(this, userId = userId)

    companion object {
        private const val EXTRA_REPORTS = "reports"

        fun start(context: Context, reports: List<Report>) {
            // Encoded with toJsonString so that onCreate can decode it back into a list of Report.
            context.startActivity(Intent(context, ShowReportsActivity::class.java).putExtra(EXTRA_REPORTS, reports.toJsonString()))
        }
    }
}
