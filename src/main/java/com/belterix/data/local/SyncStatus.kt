/*
 * Names the six sync states stored as strings in repair_order_sync.sync_status.
 */
package com.belterix.data.local

object SyncStatus {
    const val PENDING = "PENDING"
    const val IN_FLIGHT = "IN_FLIGHT"
    const val SYNCED = "SYNCED"
    const val CONFLICT = "CONFLICT"
    const val FAILED = "FAILED"
    const val DEAD = "DEAD"
}
