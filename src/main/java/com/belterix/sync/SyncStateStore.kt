/*
 * Keeps sync bookkeeping in a private SharedPreferences file: a pull cursor per domain under
 * "last_sync_time.<domain>", the times of the last attempt and last success, the last and smoothed
 * run durations, and a vehicle event counter. Every write goes through apply(), so a later read in
 * the same process sees the new value at once, while the disk write happens in the background.
 * clear() resets the sync state but leaves the vehicle event counter in place.
 */
package com.belterix.sync

import android.content.Context

class SyncStateStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The pull cursor of one sync domain. */
    fun lastSyncTime(domain: String): String? = prefs.getString("$KEY_LAST_SYNC_TIME.$domain", null)

    fun setLastSyncTime(domain: String, serverTime: String) {
        prefs.edit().putString("$KEY_LAST_SYNC_TIME.$domain", serverTime).apply()
    }

    val lastSuccessfulSyncAt: String?
        get() = prefs.getString(KEY_LAST_SUCCESSFUL_SYNC_AT, null)

    val lastSyncAttemptAt: String?
        get() = prefs.getString(KEY_LAST_SYNC_ATTEMPT_AT, null)

    /**
     * -1 is stored as the marker for "never recorded", and takeIf turns it into null.
     */
    val lastSyncDurationMs: Long?
        get() = prefs.getLong(KEY_LAST_SYNC_DURATION_MS, -1L).takeIf { it >= 0L }

    val averageSyncDurationMs: Long?
        get() = prefs.getLong(KEY_AVERAGE_SYNC_DURATION_MS, -1L).takeIf { it >= 0L }

    fun recordSyncAttempt(atIso: String) {
        prefs.edit().putString(KEY_LAST_SYNC_ATTEMPT_AT, atIso).apply()
    }

    /**
     * Reads the old average before writing, so the new average builds on the last stored value.
     */
    fun recordSyncSuccess(atIso: String, durationMs: Long) {
        val previousAverage = averageSyncDurationMs
        // Moving average weighted 4:1 toward the previous average.
        val nextAverage = if (previousAverage == null) {
            durationMs
        } else {
            ((previousAverage * 4) + durationMs) / 5
        }
        prefs.edit()
            .putString(KEY_LAST_SUCCESSFUL_SYNC_AT, atIso)
            .putLong(KEY_LAST_SYNC_DURATION_MS, durationMs)
            .putLong(KEY_AVERAGE_SYNC_DURATION_MS, nextAverage)
            .apply()
    }

    /**
     * The stored value defaults to 0, so a fresh store hands out 1, then 2, and so on. clear()
     * does not reset it.
     */
    fun nextVehicleEventSequence(): Long {
        val current = prefs.getLong(KEY_VEHICLE_EVENT_SEQUENCE, 0L)
        val next = current + 1L
        prefs.edit().putLong(KEY_VEHICLE_EVENT_SEQUENCE, next).apply()
        return next
    }

    fun clear() {
        // Removes every key that starts with the cursor prefix, which clears the cursors of all
        // domains without needing a list of them.
        prefs.edit()
            .apply { prefs.all.keys.filter { it.startsWith(KEY_LAST_SYNC_TIME) }.forEach { remove(it) } }
            .remove(KEY_LAST_SUCCESSFUL_SYNC_AT)
            .remove(KEY_LAST_SYNC_ATTEMPT_AT)
            .remove(KEY_LAST_SYNC_DURATION_MS)
            .remove(KEY_AVERAGE_SYNC_DURATION_MS)
            .apply()
    }

    companion object {
        private const val PREFS = "belterix_sync"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"
        private const val KEY_LAST_SUCCESSFUL_SYNC_AT = "last_successful_sync_at"
        private const val KEY_LAST_SYNC_ATTEMPT_AT = "last_sync_attempt_at"
        private const val KEY_LAST_SYNC_DURATION_MS = "last_sync_duration_ms"
        private const val KEY_AVERAGE_SYNC_DURATION_MS = "average_sync_duration_ms"
        private const val KEY_VEHICLE_EVENT_SEQUENCE = "vehicle_event_sequence"
    }
}
