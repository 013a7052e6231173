/*
 * Time log entry whose endedAt and durationMinutes may be null, unlike startedAt.
 */
package com.belterix.feature.dashboard

data class TimeLogUi(
    val id: String,
    val startedAt: String,
    val endedAt: String?,
    val durationMinutes: Int?,
)
