/*
 * Enumerates the four report range presets, in their declared order.
 */
package com.belterix.feature.dashboard

internal enum class ReportRangePreset {
    TODAY,
    WEEKLY,
    MONTHLY,
    CUSTOM,
}
