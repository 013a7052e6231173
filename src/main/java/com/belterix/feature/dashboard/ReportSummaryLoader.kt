/*
 * Loads a dashboard report summary for a single day by passing the same date as both ends of the
 * range.
 */
package com.belterix.feature.dashboard

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class ReportSummaryLoader(
    private val actions: DashboardActions,
) : suspend () -> ReportSummaryUi {
    // First page of today's summary, dated by the Asia/Dhaka calendar day.
    override suspend operator fun invoke(): ReportSummaryUi {
        val zone = ZoneId.of("Asia/Dhaka")
        // ISO_LOCAL_DATE yields a zero-padded year-month-day string. Near midnight, this date can
        // differ from the device's local date.
        val today = LocalDate.now(zone).format(DateTimeFormatter.ISO_LOCAL_DATE)
        // The page size is fixed at 50 entries.
        return actions.loadReportSummary(
            fromDate = today,
            toDate = today,
            page = 1,
            limit = 50,
        )
    }
}
