/*
 * Start and end times are kept as strings, and endedAt and durationMinutes may be null.
 */
package com.belterix.feature.repair

data class TimeLogUi(
    val id: String,
    val startedAt: String,
    val endedAt: String?,
    val durationMinutes: Int?,
)
