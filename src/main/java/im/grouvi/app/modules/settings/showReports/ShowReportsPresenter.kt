/*
 * Passes the reports from the interactor to the view and keeps the last list, so a tapped position
 * maps to that report's reporter id for the router.
 */
package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.R

/** Shows the reports on one reported user or group; a tap opens the reporter's profile. */
class ShowReportsPresenter(
    override val interactor: ShowReportsModule.InteractorInterface,
    override val router: ShowReportsModule.RouterInterface
) : ShowReportsModule.PresenterInterface, ShowReportsModule.InteractorDelegateInterface {

    override lateinit var view: ShowReportsModule.ViewInterface

    /**
     * Empty until the first retrieval; each retrieval replaces it.
     */
    private var items: List<ShowReportsModule.ReportItem> = listOf()

    override fun start() = interactor.retrieveReports()

    override fun onReportItemClick(position: Int) = router.openProfile(items[position].reporter.id)

    override fun didRetrieveReportItems(reportItems: List<ShowReportsModule.ReportItem>) {
        items = reportItems
        view.setReportItems(reportItems)
    }

    override fun failureRetrieveReportItems(throwable: Throwable) = view.displayError(R.string.settings_admin_reports_load_error)
}
