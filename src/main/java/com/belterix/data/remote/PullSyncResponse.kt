/*
 * Carries one pull-sync page of server time, changed records and tombstones; hasMore defaults to
 * false, and the cursor and metrics to null.
 */
package com.belterix.data.remote

data class PullSyncResponse(
    val serverTime: String,
    val changes: PullSyncChanges,
    val tombstones: List<PullSyncTombstone>,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val metrics: PullSyncMetrics? = null
)
