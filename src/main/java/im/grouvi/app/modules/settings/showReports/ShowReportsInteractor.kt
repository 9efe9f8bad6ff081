/*
 * Subscribes to the data manager's report stream, maps each Report to a ReportItem with a nested
 * ReporterUserItem, and passes the list or the error to the delegate. Both dataManager and
 * delegate are lateinit, so both must be set before retrieveReports is called.
 */
package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.core.subscribeAsync

import io.reactivex.disposables.CompositeDisposable

class ShowReportsInteractor : ShowReportsModule.InteractorInterface {
    override lateinit var dataManager: ShowReportsModule.ShowReportsManagerInterface
    override lateinit var delegate: ShowReportsModule.InteractorDelegateInterface

    /**
     * Holds the subscriptions made by retrieveReports. clear disposes them but keeps the container
     * usable, so retrieveReports can subscribe again afterward.
     */
    private val disposables = CompositeDisposable()

    override fun clear() {
        disposables.clear()
    }

    override fun retrieveReports() {
        dataManager.reports.subscribeAsync(
                disposables,
                { reports ->
                    delegate.didRetrieveReportItems(
                            reports.map {
                                // Copies only the id, reason, date and reporter fields that the
                                // row needs.
                                ShowReportsModule.ReportItem(
                                        it.id,
                                        it.reason,
                                        it.updatedAt,
                                        ShowReportsModule.ReporterUserItem(
                                                it.reporter.id,
                                                it.reporter.fullName,
                                                it.reporter.avatarThumb
                                        )
                                )
                            }
                    )
                },
                {
                    delegate.failureRetrieveReportItems(it)
                })
    }
}
