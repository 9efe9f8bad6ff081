/*
 * Wires up the report-list screen. initModule builds the interactor, presenter and a manager
 * around a fixed list of reports, links them to the view, and makes the presenter the interactor's
 * delegate. destroyModule clears the interactor's subscriptions. Item clicks are meant to reach
 * the router, which can open a profile.
 */
package im.grouvi.app.modules.settings.showReports

import android.content.Context

import im.grouvi.app.entity.Report

import io.reactivex.Flowable

import java.util.Date

object ShowReportsModule {
    fun initModule(view: ViewInterface,
                   router: RouterInterface,
                   reports: List<Report>) {
        val interactor: InteractorInterface = ShowReportsInteractor()
        val presenter = ShowReportsPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        // After this line, every property the interactor declares lateinit is set, so initModule
        // must finish before retrieveReports runs.
        interactor.dataManager = ShowReportsManager(reports)
    }

    fun destroyModule(view: ViewInterface) {
        // Reaches the interactor through the view's presenter, so the view must still hold the
        // presenter that initModule assigned.
        view.presenter.interactor.clear()
    }

    fun start(context: Context,
              reports: List<Report>) {
        ShowReportsActivity.start(context, reports)
    }

    data class ReportItem(val id: Long, val reason: String, val updatedAt: Date, val reporter: ReporterUserItem)
    data class ReporterUserItem(val id: Long, val fullName: String, val avatarThumb: String?)
    data class ReportedGroupItem(val id: Long, val title: String, val pictureThumb: String?, val reports: List<ReportItem>)


    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    interface PresenterInterface {
        fun start()

        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface
        fun onReportItemClick(position: Int)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: ShowReportsManagerInterface

        fun retrieveReports()
        fun clear()
    }

    interface InteractorDelegateInterface {
        fun didRetrieveReportItems(reportItems: List<ReportItem>)

        fun failureRetrieveReportItems(throwable: Throwable)
    }

    interface ViewInterface {
        var presenter: PresenterInterface

        fun setReportItems(reportItems: List<ReportItem>)
        fun displayError(error: Int)
    }

    interface ShowReportsManagerInterface {
        val reports: Flowable<List<Report>>
    }
}
