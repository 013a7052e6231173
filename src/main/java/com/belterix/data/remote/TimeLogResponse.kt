/*
 * One time log; mechanicId, endedAt and durationMinutes default to null when not given.
 */
package com.belterix.data.remote

data class TimeLogResponse(
    val id: String,
    val mechanicId: String? = null,
    val startedAt: String,
    val endedAt: String? = null,
    val durationMinutes: Int? = null,
)
