/*
 * Pairs a required server time string with integer counts by name, empty by default.
 */
package com.belterix.data.remote

data class SyncSummaryResponse(
    val serverTime: String,
    val counts: Map<String, Int> = emptyMap(),
)
