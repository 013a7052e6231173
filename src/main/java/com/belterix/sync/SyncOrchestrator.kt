/*
 * Turns realtime events, manual refreshes, foreground returns, network recovery and recovery
 * fallbacks into sync plans, and runs them through the injected suspend callbacks. Realtime event
 * types collect in a shared set and are debounced. Each new event restarts a 900 ms timer, after
 * which the batch is mapped to groups and planForBatch picks a plan. runPlan launches every plan
 * in the given scope and serialises dispatch with one mutex: FULL plans wait for it, while other
 * plans are recorded as coalesced if it is busy. The diagnostics flow shows the pending batch, the
 * last plan's outcome and the realtime connection state. planForBatch reads that flow's last scope
 * and time back to downgrade entity work.
 */
package com.belterix.sync

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Plans invoke the callbacks only from dispatchPlan. FULL uses full, inventory and snapshot,
 * ENTITY uses the directory, inventory and workshop callbacks plus snapshot, and SNAPSHOT uses
 * snapshot alone.
 */
class SyncOrchestrator(
    private val scope: CoroutineScope,
    private val performFullSync: suspend () -> Unit,
    private val performWorkshopDeltaSync: suspend () -> Unit,
    private val performDirectorySync: suspend () -> Unit,
    private val performInventorySync: suspend () -> Unit,
    private val refreshSnapshot: suspend () -> Unit
) {
    /**
     * Every write goes through update, so concurrent copies from several coroutines replace the
     * whole value rather than single fields.
     */
    private val _diagnostics = MutableStateFlow(SyncDiagnostics())
    val diagnostics: StateFlow<SyncDiagnostics> = _diagnostics.asStateFlow()

    /**
     * A set, so repeated event types inside one debounce window collapse into one entry. It is
     * emptied when a batch is taken, and by manual refresh, network recovery, recovery fallback
     * and shutdown.
     */
    private val pendingEventTypes = mutableSetOf<String>()
    private val planMutex = Mutex()
    private var eventBatchJob: Job? = null
    private var safetyNetJob: Job? = null

    fun onRealtimeConnected() {
        _diagnostics.update { it.copy(realtimeConnected = true) }
    }

    fun onRealtimeDisconnected() {
        _diagnostics.update { it.copy(realtimeConnected = false) }
    }

    /**
     * The plan built here only previews the batch in diagnostics; the plan that runs is rebuilt
     * after the debounce. Example: "repair.changed" gives an ENTITY preview, and a following
     * "payment.changed" turns it into FULL, so a single FULL plan runs 900 ms after the payment
     * event.
     */
    fun onRealtimeEvent(eventType: String) {
        pendingEventTypes += eventType
        val plan = planForBatch(pendingEventTypes)
        _diagnostics.update {
            it.copy(
                lastEventType = eventType,
                lastSyncReason = plan.reason,
                pendingBatch = PendingSyncBatch(
                    scope = plan.scope,
                    intensity = plan.intensity,
                    groups = plan.groups,
                    eventTypes = pendingEventTypes.toSet()
                )
            )
        }
        scheduleEventBatch()
    }

    fun onManualRefresh() {
        // Cancelling stops only a batch still in its delay. A plan it already passed to runPlan
        // runs in its own coroutine and is not cancelled.
        eventBatchJob?.cancel()
        pendingEventTypes.clear()
        runPlan(
            SyncPlan(
                scope = SyncScope.FULL,
                intensity = SyncIntensity.HEAVY,
                reason = "manual_refresh",
                groups = setOf(SyncGroup.FINANCIAL_TRANSACTION)
            )
        )
    }

    fun onForegroundSafetyNet() {
        // Repeated calls within 2000 ms restart the wait, so only the last one runs a plan.
        // Pending realtime events are left to their own batch.
        safetyNetJob?.cancel()
        safetyNetJob = scope.launch {
            delay(SAFETY_NET_DEBOUNCE_MS)
            runPlan(
                SyncPlan(
                    scope = SyncScope.FULL,
                    intensity = SyncIntensity.HEAVY,
                    reason = "foreground_safety_net",
                    groups = setOf(SyncGroup.FINANCIAL_TRANSACTION)
                )
            )
        }
    }

    /** A network that comes back pushes and pulls everything that waited while offline. */
    fun onNetworkRecovered() {
        eventBatchJob?.cancel()
        pendingEventTypes.clear()
        runPlan(
            SyncPlan(
                scope = SyncScope.FULL,
                intensity = SyncIntensity.HEAVY,
                reason = "network_recovered",
                groups = setOf(SyncGroup.FINANCIAL_TRANSACTION)
            )
        )
    }

    fun onRecoveryFallback() {
        eventBatchJob?.cancel()
        pendingEventTypes.clear()
        runPlan(
            SyncPlan(
                scope = SyncScope.FULL,
                intensity = SyncIntensity.HEAVY,
                reason = "replay_recovery_fallback",
                groups = setOf(SyncGroup.FINANCIAL_TRANSACTION)
            )
        )
    }

    /**
     * Only the two timers are cancelled; plans already launched by runPlan keep running in the
     * scope.
     */
    fun shutdown() {
        eventBatchJob?.cancel()
        safetyNetJob?.cancel()
        pendingEventTypes.clear()
    }

    private fun scheduleEventBatch() {
        eventBatchJob?.cancel()
        eventBatchJob = scope.launch {
            delay(EVENT_DEBOUNCE_MS)
            // The batch is copied and cleared before dispatch, so events arriving while it runs
            // start a new batch.
            val eventTypes = pendingEventTypes.toSet()
            pendingEventTypes.clear()
            val plan = planForBatch(eventTypes)
            runPlan(plan, eventTypes)
        }
    }

    private fun planForBatch(eventTypes: Collection<String>): SyncPlan {
        if (eventTypes.isEmpty()) return SyncPlan(SyncScope.NOOP, SyncIntensity.NONE, "empty_batch")

        // Event types with no mapping in groupForEventType are dropped; a batch of only unknown
        // types becomes NOOP.
        val groups = eventTypes.mapNotNull(::groupForEventType).toSet()
        if (groups.isEmpty()) return SyncPlan(SyncScope.NOOP, SyncIntensity.NONE, "ignored_batch")

        // A full sync finished moments ago already covers entity changes, so only the snapshot is refreshed.
        val recentFull = _diagnostics.value.lastSyncScope == SyncScope.FULL &&
            (_diagnostics.value.lastSyncAtMs ?: 0L) + FULL_SYNC_COALESCE_MS > System.currentTimeMillis()

        // Branch order matters: a financial event wins over coalescing. A null last time counts as
        // 0, so recentFull is false. Example: last FULL at 10000 ms and a workshop batch at 11500
        // gives 12000 > 11500, so SNAPSHOT; the same batch at 12500 gives ENTITY.
        return when {
            SyncGroup.FINANCIAL_TRANSACTION in groups -> SyncPlan(
                scope = SyncScope.FULL,
                intensity = SyncIntensity.HEAVY,
                reason = "batched_financial_transaction",
                groups = groups
            )
            // A failed FULL also counts, since markSyncComplete records scope and time whatever
            // the outcome.
            recentFull && groups.any { it == SyncGroup.WORKSHOP_STATE || it == SyncGroup.DIRECTORY_DATA || it == SyncGroup.INVENTORY_CATALOG } -> SyncPlan(
                scope = SyncScope.SNAPSHOT,
                intensity = SyncIntensity.LIGHT,
                reason = "coalesced_after_recent_full_sync",
                groups = groups
            )
            groups.any { group ->
                group == SyncGroup.WORKSHOP_STATE || group == SyncGroup.DIRECTORY_DATA || group == SyncGroup.INVENTORY_CATALOG
            } -> SyncPlan(
                scope = SyncScope.ENTITY,
                intensity = SyncIntensity.MEDIUM,
                reason = "batched_entity_groups",
                groups = groups
            )
            SyncGroup.UI_SIGNAL in groups -> SyncPlan(
                scope = SyncScope.SNAPSHOT,
                intensity = SyncIntensity.LIGHT,
                reason = "batched_ui_signal",
                groups = groups
            )
            else -> SyncPlan(
                scope = SyncScope.NOOP,
                intensity = SyncIntensity.NONE,
                reason = "ignored_batch",
                groups = groups
            )
        }
    }

    /**
     * NOOP plans clear pendingBatch yet still take the mutex and reach markSyncComplete. That
     * makes NOOP the last scope, so a later batch is no longer treated as following a recent full
     * sync.
     */
    private fun runPlan(plan: SyncPlan, eventBatch: Set<String> = emptySet()) {
        scope.launch {
            _diagnostics.update {
                it.copy(
                    lastSyncReason = plan.reason,
                    pendingBatch = plan.takeIf { current -> current.scope != SyncScope.NOOP }?.let { current ->
                        PendingSyncBatch(
                            scope = current.scope,
                            intensity = current.intensity,
                            groups = current.groups,
                            eventTypes = eventBatch
                        )
                    }
                )
            }

            // A FULL plan waits for a running plan to finish; any other plan is folded into it.
            if (plan.scope == SyncScope.FULL) {
                // lock suspends until the running plan unlocks, so FULL plans are never dropped,
                // only delayed.
                planMutex.lock()
            } else if (!planMutex.tryLock()) {
                // When another plan holds the mutex, this plan is not dispatched but is still
                // recorded as succeeded, with "_coalesced" appended to its reason. Its scope and
                // timestamp become the last sync.
                markSyncComplete(
                    plan.copy(reason = "${plan.reason}_coalesced"),
                    succeeded = true,
                    errorMessage = null
                )
                return@launch
            }

            // The unlock sits in finally so a throwing callback cannot leave the mutex held and
            // block every later FULL plan.
            val result = runCatching {
                try {
                    dispatchPlan(plan)
                } finally {
                    planMutex.unlock()
                }
            }
            result.onFailure { error ->
                Log.e(TAG, "runPlan failed scope=${plan.scope} intensity=${plan.intensity} reason=${plan.reason}", error)
            }
            // A failure without a message is stored as "Sync failed".
            markSyncComplete(plan, result.isSuccess, result.exceptionOrNull()?.message)
        }
    }

    private suspend fun dispatchPlan(plan: SyncPlan) {
        when (plan.scope) {
            SyncScope.FULL -> {
                performFullSync()
                // Every FULL plan built in this class contains FINANCIAL_TRANSACTION, so inventory
                // sync runs on each FULL dispatch.
                if (SyncGroup.FINANCIAL_TRANSACTION in plan.groups || plan.groups.isEmpty()) {
                    performInventorySync()
                }
                refreshSnapshot()
            }
            // Only the groups present are synced, in directory, inventory, workshop order, and
            // then the snapshot is refreshed.
            SyncScope.ENTITY -> {
                if (SyncGroup.DIRECTORY_DATA in plan.groups) performDirectorySync()
                if (SyncGroup.INVENTORY_CATALOG in plan.groups) performInventorySync()
                if (SyncGroup.WORKSHOP_STATE in plan.groups) performWorkshopDeltaSync()
                refreshSnapshot()
            }
            SyncScope.SNAPSHOT -> refreshSnapshot()
            SyncScope.NOOP -> Unit
        }
    }

    private fun markSyncComplete(plan: SyncPlan, succeeded: Boolean, errorMessage: String?) {
        // pendingBatch is cleared outright, which also hides a preview that onRealtimeEvent wrote
        // for a newer batch.
        _diagnostics.update {
            it.copy(
                lastSyncScope = plan.scope,
                lastSyncIntensity = plan.intensity,
                lastSyncReason = plan.reason,
                lastSyncAtMs = System.currentTimeMillis(),
                lastSyncGroups = plan.groups,
                pendingBatch = null,
                lastSyncSucceeded = succeeded,
                lastSyncError = if (succeeded) null else (errorMessage ?: "Sync failed")
            )
        }
    }

    /**
     * Matches exact strings only. "realtime.connected" is treated as a UI signal here and does not
     * change the realtimeConnected flag.
     */
    private fun groupForEventType(eventType: String): SyncGroup? {
        return when (eventType) {
            "repair.changed",
            "repair.item.changed" -> SyncGroup.WORKSHOP_STATE
            "inventory.part.changed" -> SyncGroup.INVENTORY_CATALOG
            "vehicle.changed",
            "customer.changed" -> SyncGroup.DIRECTORY_DATA
            "inventory.transaction.changed",
            "payment.changed",
            "invoice.changed" -> SyncGroup.FINANCIAL_TRANSACTION
            "realtime.connected",
            "notification.new" -> SyncGroup.UI_SIGNAL
            else -> null
        }
    }

    companion object {
        private const val TAG = "SyncOrchestrator"
        /**
         * Quiet period after the last realtime event before its batch is planned.
         */
        private const val EVENT_DEBOUNCE_MS = 900L
        private const val SAFETY_NET_DEBOUNCE_MS = 2_000L
        /**
         * Window after a recorded FULL sync in which entity-only batches are reduced to a snapshot
         * refresh.
         */
        private const val FULL_SYNC_COALESCE_MS = 2_000L
    }
}
