/*
 * Models report loading as one of three states: loading, a summary, or an error message.
 */
package com.belterix.feature.dashboard

internal sealed interface ReportLoadState {
    data object Loading : ReportLoadState
    data class Success(val data: ReportSummaryUi) : ReportLoadState
    data class Error(val message: String) : ReportLoadState
}
