package com.belterix.feature.dashboard

/**
 * File-private, so these presets are visible only within this file.
 */
private enum class ReportRangePreset {
    TODAY,
    WEEKLY,
    MONTHLY,
    CUSTOM,
}
