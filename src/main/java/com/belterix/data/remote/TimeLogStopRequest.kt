/*
 * Carries the identifier of the time log entry to stop.
 */
package com.belterix.data.remote

data class TimeLogStopRequest(
    val logId: String,
)
