/*
 * Keeps one app-wide session state and drives the background work that fills it. A single
 * StateFlow holds login status, preferences and a snapshot of stored parts, customers, repairs,
 * invoices and voice logs, and refreshes read the repository and publish a new copy of that state.
 * start() wires a network watcher, an unauthorized-event listener, polling and a safety-net loop.
 * Login paths, foreground changes and network recovery decide when the realtime stream connects
 * and when the sync orchestrator is nudged. setLoggedOutState tears down the per-session jobs and
 * resets the state, and stop() ends everything by cancelling the shared scope.
 */
package com.belterix.app

import android.content.Context
import com.belterix.auth.AuthEvents
import com.belterix.auth.SessionStore
import com.belterix.data.repository.Repository
import com.belterix.domain.voice.usecase.ListVoiceLogsPageUseCase
import com.belterix.feature.repair.WorkflowMode
import com.belterix.feature.repair.WorkshopType
import com.belterix.sync.SyncDiagnostics
import com.belterix.sync.SyncOrchestrator
import com.belterix.sync.SyncWorker
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

class AppSessionCoordinator(
    context: Context,
    private val sessionStore: SessionStore,
    private val repository: Repository,
    private val listVoiceLogsPageUseCase: ListVoiceLogsPageUseCase
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob lets one failed child coroutine fail alone without cancelling its siblings,
     * and Dispatchers.IO runs the blocking repository reads off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The first state is built from stored session data: a non-blank access token counts as logged
     * in, and a stored workshop type that is not a WorkshopType name falls back to AUTO, as does a
     * missing one.
     */
    internal val _state = MutableStateFlow(
        AppSessionState(
            isAuthenticated = !sessionStore.accessToken.isNullOrBlank(),
            appLanguage = sessionStore.getAppLanguage(),
            themeMode = sessionStore.getThemeMode(),
            userRole = sessionStore.userRole,
            workshopType = sessionStore.workshopType?.let { runCatching { WorkshopType.valueOf(it) }.getOrDefault(WorkshopType.AUTO) } ?: WorkshopType.AUTO,
            workflowMode = WorkflowMode.SIMPLE,
            userPermissions = sessionStore.userPermissions
        )
    )
    val state: StateFlow<AppSessionState> = _state.asStateFlow()

    internal var isForeground: Boolean = false

    private var pollingJob: Job? = null
    private var safetyNetJob: Job? = null
    private var unauthorizedJob: Job? = null
    private var networkWatchJob: Job? = null
    private val networkMonitor = NetworkMonitor(appContext)
    /**
     * Each sync kind is routed to one repository call. The orchestrator refreshes the published
     * snapshot through refreshSnapshotOnly, so sync results reach the UI only through that path.
     */
    internal val syncOrchestrator = SyncOrchestrator(
        scope = scope,
        performFullSync = { repository.syncPendingFinancialMutations() },
        performWorkshopDeltaSync = { repository.syncWorkshopDomain() },
        performDirectorySync = { repository.syncDirectoryDomain() },
        performInventorySync = { repository.syncInventoryDomain() },
        refreshSnapshot = { refreshSnapshotOnly() }
    )
    val syncDiagnostics: StateFlow<SyncDiagnostics> = syncOrchestrator.diagnostics
    /**
     * Realtime callbacks feed the orchestrator, and an unauthorized stream tears down the whole
     * session just like the global AuthEvents signal does.
     */
    internal val realtimeStreamManager = RealtimeStreamManager(
        sessionStore = sessionStore,
        onRelevantEvent = { eventType -> syncOrchestrator.onRealtimeEvent(eventType) },
        onConnected = { syncOrchestrator.onRealtimeConnected() },
        onDisconnected = { syncOrchestrator.onRealtimeDisconnected() },
        onReplayFallbackRequired = { syncOrchestrator.onRecoveryFallback() },
        onUnauthorized = { setLoggedOutState() }
    )

    fun start() {
        networkMonitor.start()
        // The null checks keep repeated start() calls from adding more collectors.
        if (unauthorizedJob == null) {
            unauthorizedJob = scope.launch {
                AuthEvents.unauthorized.collect {
                    setLoggedOutState()
                }
            }
        }
        if (networkWatchJob == null) {
            networkWatchJob = scope.launch {
                // The network StateFlow hands its current value to a new collector at once; that
                // sample is skipped because the rest of start() already handles the startup
                // network state.
                var firstSample = true
                // With collectLatest, work still running for an older network sample is cancelled
                // when a newer one arrives.
                networkMonitor.state.collectLatest { networkState ->
                    if (firstSample) {
                        firstSample = false
                        return@collectLatest
                    }
                    if (networkState.isUsable && _state.value.isAuthenticated) {
                        syncOrchestrator.onNetworkRecovered()
                        connectRealtimeIfEligible()
                    } else if (!networkState.isUsable) {
                        syncOrchestrator.onRealtimeDisconnected()
                        realtimeStreamManager.disconnect()
                    }
                }
            }
        }
        // A silent offline resume is tried only when nobody is logged in, the device is offline
        // and the store allows auto-resume.
        if (
            !_state.value.isAuthenticated &&
            !networkMonitor.currentState().isUsable &&
            sessionStore.canAutoResumeOfflineSession()
        ) {
            scope.launch {
                activateLastCachedOfflineSessionSilently()
            }
        }
        if (_state.value.isAuthenticated) {
            scope.launch {
                repository.recoverStartupSyncQueue()
            }
            SyncWorker.enqueue(appContext)
            if (networkMonitor.currentState().isUsable) {
                scope.launch {
                    syncOrchestrator.onManualRefresh()
                }
            }
            startPolling()
            startSafetyNetSync()
            if (isForeground) {
                connectRealtimeIfEligible()
            }
        }
    }

    /**
     * Once the scope is cancelled, later launches on it do not run, so this instance cannot be
     * started again after stop().
     */
    fun stop() {
        pollingJob?.cancel()
        pollingJob = null
        safetyNetJob?.cancel()
        safetyNetJob = null
        unauthorizedJob?.cancel()
        unauthorizedJob = null
        networkWatchJob?.cancel()
        networkWatchJob = null
        networkMonitor.stop()
        syncOrchestrator.shutdown()
        realtimeStreamManager.shutdown()
        scope.cancel()
    }

    /**
     * Offline with a cached session for this email, login skips the network entirely. Otherwise
     * the remote login is tried, and a failure falls back to the cache only when
     * isOfflineCapableFailure accepts it and a cache exists; any other failure is rethrown to the
     * caller. For example, an IOException for an email with a cached session activates offline
     * mode instead of failing.
     */
    suspend fun login(email: String, password: String) {
        if (!networkMonitor.currentState().isUsable && sessionStore.canUseCachedOfflineSession(email)) {
            activateCachedOfflineSession(email)
            return
        }

        try {
            repository.login(email, password)
        } catch (error: Throwable) {
            if (!shouldUseCachedOfflineSession(email, error)) {
                throw error
            }
            activateCachedOfflineSession(email)
            return
        }
        // Reached only after a successful remote login.
        applyAuthenticatedSessionState()
        SyncWorker.enqueue(appContext)
        startPolling()
        startSafetyNetSync()
        if (networkMonitor.currentState().isUsable) {
            connectRealtimeIfEligible()
        }
    }

    fun logout() {
        repository.logout()
        setLoggedOutState()
    }

    fun setThemeMode(themeMode: ThemeMode) {
        sessionStore.setThemeMode(themeMode)
        _state.update {
            it.copy(themeMode = themeMode)
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        sessionStore.setAppLanguage(language)
        _state.update {
            it.copy(appLanguage = language)
        }
    }

    fun onAppForegrounded() {
        isForeground = true
        debugLog("onAppForegrounded() authenticated=${_state.value.isAuthenticated}")
        if (_state.value.isAuthenticated) {
            connectRealtimeIfEligible()
        }
    }

    fun onAppBackgrounded() {
        isForeground = false
        debugLog("onAppBackgrounded()")
        realtimeStreamManager.disconnect()
    }

    /**
     * A null cursor means no further page is known, so nothing is fetched. New items are appended
     * in page order and ids already shown are dropped: with [a, b] shown and a page of [b, c], the
     * list becomes [a, b, c].
     */
    suspend fun loadMoreVoiceLogs() {
        val cursor = _state.value.voiceLogsNextBefore ?: return
        val page = listVoiceLogsPageUseCase(limit = 50, cursor = cursor)
        _state.update { current ->
            val existingIds = current.voiceLogs.asSequence().map { it.id }.toHashSet()
            val merged = current.voiceLogs.toMutableList().apply {
                page.items.forEach { log ->
                    if (log.id !in existingIds) add(log)
                }
            }
            current.copy(
                voiceLogs = merged,
                voiceLogsNextBefore = page.nextBefore,
                voiceLogsHasMore = page.hasMore
            )
        }
    }

    suspend fun refreshRepairsOnly() {
        // A read failure publishes an empty repair list instead of keeping the old one.
        val repairs = runCatching { repository.listLocalRepairOrders() }.getOrDefault(emptyList())
        _state.update { it.copy(repairOrders = repairs) }
    }

    suspend fun refreshSnapshotNow() {
        refreshSnapshotOnly()
    }

    suspend fun refreshInventoryNow() {
        // A sync failure propagates to the caller, and the snapshot is then left unrefreshed.
        repository.syncInventoryDomain()
        refreshSnapshotOnly()
    }

    /** A queued change needs the user's attention: it is logged and the sync counters are refreshed. */
    suspend fun reportSyncActionRequired(message: String, mutationId: String) {
        debugLog("sync action required mutation=$mutationId: $message")
        refreshSnapshotNow()
    }

    suspend fun refreshNow() {
        syncOrchestrator.onManualRefresh()
    }

    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = scope.launch {
            if (isActive && _state.value.isAuthenticated) {
                refreshSnapshotOnly()
            }
        }
    }

    /**
     * Any earlier loop is cancelled first so only one runs. The loop re-checks the login flag on
     * every pass, so it ends on its own after logout even when it is not cancelled.
     */
    private fun startSafetyNetSync() {
        safetyNetJob?.cancel()
        safetyNetJob = scope.launch {
            while (isActive && _state.value.isAuthenticated) {
                // Periodic sync while in the foreground without a realtime connection.
                if (
                    isForeground &&
                    networkMonitor.currentState().isUsable &&
                    !syncDiagnostics.value.realtimeConnected
                ) {
                    syncOrchestrator.onForegroundSafetyNet()
                }
                delay(FOREGROUND_SAFETY_SYNC_INTERVAL_MS)
            }
        }
    }

    /**
     * Locally stored lists fall back to empty on a read failure. Remote-only data (users, roles,
     * garage profile, first voice-log page) keeps its previous value when offline, when the needed
     * permission is missing or when the call fails. Every value is read before the one state
     * update, so observers never see a half-built snapshot.
     */
    private suspend fun refreshSnapshotOnly() {
        val current = _state.value
        val canUseRemote = networkMonitor.currentState().isUsable
        val conflictSummary = runCatching { repository.getConflictSummary() }.getOrNull()
        val parts = runCatching { repository.listLocalParts() }.getOrDefault(emptyList())
        val inventoryLogs = runCatching { repository.listLocalInventoryTransactions() }.getOrDefault(emptyList())
        val customers = runCatching { repository.listLocalCustomers() }.getOrDefault(emptyList())
        // Without "user.read" or a usable network, the user list already in the state is kept as
        // is.
        val rbacUsers = if (!current.userPermissions.contains("user.read") || !canUseRemote) {
            current.users
        } else {
            runCatching { repository.listRbacUsers() }.getOrDefault(current.users)
        }
        val rbacRoles = if (!current.userPermissions.contains("user.role.read") || !canUseRemote) {
            current.roles
        } else {
            runCatching { repository.listRbacRoles() }.getOrDefault(current.roles)
        }
        val vehicles = runCatching { repository.listLocalVehicles() }.getOrDefault(emptyList())
        val repairOrders = runCatching { repository.listLocalRepairOrders() }.getOrDefault(emptyList())
        val invoices = runCatching { repository.listLocalInvoices() }.getOrDefault(emptyList())
        val garageProfile = if (!canUseRemote) {
            current.garageProfile
        } else {
            runCatching { repository.getGarageProfileRemote() }.getOrDefault(current.garageProfile)
        }
        // A null page leaves the current voice logs and paging fields untouched in the update
        // below.
        val voiceLogsPage = if (!canUseRemote) {
            null
        } else {
            runCatching { listVoiceLogsPageUseCase(limit = 50, cursor = null) }.getOrNull()
        }
        // The reads above catch failures, a cancellation too: a refresh cancelled meanwhile (its screen left) publishes nothing.
        currentCoroutineContext().ensureActive()
        _state.update {
            // The workflow is inferred from the user list: with "user.read" and, say, 2 active
            // users out of 3, the mode is ADVANCED; with 1 active user or no permission, it is
            // SIMPLE.
            val inferredMode = if (!it.userPermissions.contains("user.read")) {
                WorkflowMode.SIMPLE
            } else {
                val activeCount = rbacUsers.count { user -> user.isActive }
                if (activeCount > 1) WorkflowMode.ADVANCED else WorkflowMode.SIMPLE
            }
            it.copy(
                workflowMode = inferredMode,
                invoiceConflictCount = conflictSummary?.invoiceConflicts ?: 0,
                paymentConflictCount = conflictSummary?.paymentConflicts ?: 0,
                repairOrderConflictCount = conflictSummary?.repairOrderConflicts ?: 0,
                genericConflictCount = conflictSummary?.genericConflicts ?: 0,
                invoicePendingCount = conflictSummary?.invoicePending ?: 0,
                paymentPendingCount = conflictSummary?.paymentPending ?: 0,
                repairOrderPendingCount = conflictSummary?.repairOrderPending ?: 0,
                genericPendingCount = conflictSummary?.genericPending ?: 0,
                parts = parts,
                inventoryTransactions = inventoryLogs,
                customers = customers,
                users = rbacUsers,
                roles = rbacRoles,
                vehicles = vehicles,
                repairOrders = repairOrders,
                invoices = invoices,
                voiceLogs = voiceLogsPage?.items ?: it.voiceLogs,
                voiceLogsNextBefore = voiceLogsPage?.nextBefore ?: it.voiceLogsNextBefore,
                voiceLogsHasMore = voiceLogsPage?.hasMore ?: it.voiceLogsHasMore,
                garageProfile = garageProfile
            )
        }
    }

    /**
     * Realtime connects only in the foreground, while logged in, outside an offline session and
     * with a usable network; any failed condition returns before connecting.
     */
    internal fun connectRealtimeIfEligible() {
        val authenticated = _state.value.isAuthenticated
        val offlineDemo = sessionStore.isOfflineSession
        val networkUsable = networkMonitor.currentState().isUsable
        debugLog(
            "connectRealtimeIfEligible() foreground=$isForeground authenticated=$authenticated " +
                "offlineDemo=$offlineDemo networkUsable=$networkUsable"
        )
        if (!isForeground) {
            return
        }
        if (!authenticated) {
            return
        }
        if (offlineDemo) {
            return
        }
        if (!networkMonitor.currentState().isUsable) {
            return
        }
        realtimeStreamManager.connect()
    }

    /**
     * The state is replaced whole: language and theme are read back from the store, and every
     * other field is reset to its default. The unauthorized listener and network watcher keep
     * running, so a later login in this same instance still gets them.
     */
    internal fun setLoggedOutState() {
        repository.logout()
        SyncWorker.cancel(appContext)
        pollingJob?.cancel()
        pollingJob = null
        safetyNetJob?.cancel()
        safetyNetJob = null
        syncOrchestrator.onRealtimeDisconnected()
        realtimeStreamManager.disconnect()
        _state.value = AppSessionState(
            isAuthenticated = false,
            appLanguage = sessionStore.getAppLanguage(),
            themeMode = sessionStore.getThemeMode(),
            userRole = null,
            workshopType = WorkshopType.AUTO,
            workflowMode = WorkflowMode.SIMPLE,
            userPermissions = emptyList()
        )
    }

    private suspend fun activateCachedOfflineSession(email: String) {
        val activated = sessionStore.activateCachedOfflineSession(email)
        // check throws IllegalStateException with this message when the store refuses activation,
        // and login passes it on to its caller.
        check(activated) { "Offline access is unavailable for this account on this device." }
        applyAuthenticatedSessionState()
        startPolling()
        startSafetyNetSync()
    }

    /**
     * Unlike the login path, a refused activation here just returns, leaving the user logged out
     * without an error.
     */
    private suspend fun activateLastCachedOfflineSessionSilently() {
        val activated = sessionStore.activateLastCachedOfflineSession()
        if (!activated) {
            return
        }
        applyAuthenticatedSessionState()
        startPolling()
        startSafetyNetSync()
    }

    /**
     * Startup queue recovery runs before anything else. With a network, a full orchestrated
     * refresh runs; offline, only the local snapshot is rebuilt. The logged-in flag and role data
     * are published after that work finishes.
     */
    private suspend fun applyAuthenticatedSessionState() {
        repository.recoverStartupSyncQueue()
        if (networkMonitor.currentState().isUsable) {
            syncOrchestrator.onManualRefresh()
        } else {
            refreshSnapshotOnly()
        }
        _state.update {
            it.copy(
                isAuthenticated = true,
                userRole = sessionStore.userRole,
                workshopType = sessionStore.workshopType
                    ?.let { value -> runCatching { WorkshopType.valueOf(value) }.getOrDefault(WorkshopType.AUTO) }
                    ?: WorkshopType.AUTO,
                workflowMode = WorkflowMode.SIMPLE,
                userPermissions = sessionStore.userPermissions
            )
        }
    }

    private fun shouldUseCachedOfflineSession(email: String, throwable: Throwable): Boolean {
        if (!isOfflineCapableFailure(throwable)) {
            return false
        }
        return sessionStore.canUseCachedOfflineSession(email)
    }

    /**
     * An IOException always counts as a network failure. An IllegalStateException counts only when
     * its message contains one of three phrases, in any letter case: for example, "Connect
     * TIMEOUT" matches, while "invalid credentials" does not.
     */
    private fun isOfflineCapableFailure(throwable: Throwable): Boolean {
        if (throwable is IOException) {
            return true
        }
        if (throwable is IllegalStateException) {
            if (throwable.message?.contains("failed to connect", ignoreCase = true) == true) return true
            if (throwable.message?.contains("timeout", ignoreCase = true) == true) return true
            if (throwable.message?.contains("Unable to resolve host", ignoreCase = true) == true) return true
        }
        return false
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun debugLog(message: String) {
    }

    companion object {
        /**
         * 30 seconds between passes of the safety-net loop.
         */
        private const val FOREGROUND_SAFETY_SYNC_INTERVAL_MS = 30_000L
        private const val TAG = "Realtime"
    }
}
