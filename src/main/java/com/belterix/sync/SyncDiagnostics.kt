/*
 * Snapshot of realtime connection and the latest sync's scope, intensity, groups, reason, time and
 * outcome; its defaults mean disconnected, no sync yet and success, and copy() can change single
 * fields.
 */
package com.belterix.sync

data class SyncDiagnostics(
    val realtimeConnected: Boolean = false,
    val lastEventType: String? = null,
    val lastSyncScope: SyncScope = SyncScope.NOOP,
    val lastSyncIntensity: SyncIntensity = SyncIntensity.NONE,
    val lastSyncReason: String? = null,
    val lastSyncAtMs: Long? = null,
    val lastSyncGroups: Set<SyncGroup> = emptySet(),
    val pendingBatch: PendingSyncBatch? = null,
    val lastSyncSucceeded: Boolean = true,
    val lastSyncError: String? = null,
)
