/*
 * Describes one sync by scope, intensity and reason text; groups default to an empty set.
 */
package com.belterix.sync

data class SyncPlan(
    val scope: SyncScope,
    val intensity: SyncIntensity,
    val reason: String,
    val groups: Set<SyncGroup> = emptySet(),
)
