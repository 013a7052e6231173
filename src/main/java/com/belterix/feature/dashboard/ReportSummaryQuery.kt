/*
 * Forwards a caller-chosen date range and page to the dashboard actions' summary load, renaming
 * pageSize to limit.
 */
package com.belterix.feature.dashboard

internal class ReportSummaryQuery(
    private val actions: DashboardActions,
) : suspend (String, String, Int, Int) -> ReportSummaryUi {
    override suspend operator fun invoke(
        fromDate: String,
        toDate: String,
        page: Int,
        pageSize: Int,
    ): ReportSummaryUi = actions.loadReportSummary(
        fromDate = fromDate,
        toDate = toDate,
        page = page,
        limit = pageSize,
    )
}
