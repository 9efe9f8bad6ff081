package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.entity.Report
import io.reactivex.Flowable

/** The reports that the opening screen handed over. */
class ShowReportsManager(reports: List<Report>) : ShowReportsModule.ShowReportsManagerInterface {
    override val reports: Flowable<List<Report>> = Flowable.just(reports)
}
