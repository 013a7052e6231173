/*
 * Optional pull-sync statistics: duration, payload size and updated count, each defaulting to
 * null.
 */
package com.belterix.data.remote

data class PullSyncMetrics(
    val sync_duration_ms: Long? = null,
    val sync_payload_bytes: Long? = null,
    val entities_updated_count: Int? = null
)
