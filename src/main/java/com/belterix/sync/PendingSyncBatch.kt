/*
 * Bundles scope, intensity, sync groups and event type names; the sets keep no duplicates.
 */
package com.belterix.sync

data class PendingSyncBatch(
    val scope: SyncScope,
    val intensity: SyncIntensity,
    val groups: Set<SyncGroup>,
    val eventTypes: Set<String>,
)
