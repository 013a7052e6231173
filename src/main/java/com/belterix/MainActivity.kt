/*
 * Builds the app's object graph once per activity creation and renders either the signed-in shell
 * or the login screen from the coordinator's state. onCreate creates the session store, repository
 * and PDF generator, wraps the repository in an inline VoiceGateway, and feeds that gateway into
 * two use cases, which the coordinator and the dashboard actions share. The Compose tree collects
 * the coordinator's state and sync-diagnostics flows and rebuilds the dashboard UI state from them
 * on every emission. Lifecycle callbacks forward start, stop, foreground and background events to
 * the same coordinator instance held in a field.
 */
package com.belterix

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.os.LocaleListCompat
import com.belterix.app.AppDashboardActions
import com.belterix.app.AppSessionCoordinator
import com.belterix.app.toUi
import com.belterix.auth.SessionStore
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.repository.Repository
import com.belterix.data.repository.RepositoryProvider
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.repository.VoiceGateway
import com.belterix.domain.voice.usecase.ListVoiceLogsPageUseCase
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.auth.LoginScreen
import com.belterix.feature.dashboard.AuthenticatedShellScreen
import com.belterix.feature.dashboard.DashboardUiState
import com.belterix.feature.dashboard.GarageProfileUi
import com.belterix.feature.dashboard.TeamRoleAssignmentUi
import com.belterix.feature.dashboard.TeamRoleUi
import com.belterix.feature.dashboard.TeamUserUi
import com.belterix.ui.i18n.BelteRixI18nProvider
import com.belterix.ui.theme.BelteRixTheme

/**
 * Every dependency is built inside onCreate, so a recreated activity gets a fresh coordinator,
 * repository and store rather than reusing the previous ones.
 */
class MainActivity : ComponentActivity() {
    /**
     * Nullable so that onStart, onStop and onDestroy become no-ops when no coordinator is held,
     * either before onCreate assigns it or after onDestroy releases it.
     */
    private var appSessionCoordinator: AppSessionCoordinator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(17, 25, 37)
        window.navigationBarColor = Color.BLACK

        val store = SessionStore(applicationContext)
        val repository: Repository = RepositoryProvider.create(applicationContext)
        val pdfGenerator = InvoicePdfGenerator()
        // Adapter that turns the repository's voice responses into domain types. A null entities
        // map becomes an empty map. The nullable flags are compared with == true, so null counts
        // as false: a response with confirmationRequired = null yields confirmationRequired =
        // false.
        val voiceGateway = object : VoiceGateway {
            override suspend fun processVoiceCommand(
                transcript: String,
                confirm: Boolean,
                confirmationToken: String?,
                reason: String?,
                pin: String?
            ) = repository.processVoiceCommand(transcript, confirm, confirmationToken, reason, pin).let { response ->
                VoiceCommandResult(
                    status = response.status,
                    message = response.message,
                    intent = response.intent,
                    entities = response.entities ?: emptyMap(),
                    riskLevel = response.riskLevel,
                    confirmationRequired = response.confirmationRequired == true,
                    pinRequired = response.pinRequired == true,
                    confirmationToken = response.confirmationToken
                )
            }

            // Passes limit, cursor and both filters straight to the repository and copies each log
            // field by field into a VoiceLogSummary. hasMore and nextBefore are passed through
            // unchanged, so paging continues from whatever cursor the repository returned.
            override suspend fun listVoiceLogsPage(
                limit: Int,
                cursor: String?,
                status: String?,
                riskLevel: String?
            ) = repository.listVoiceLogsPage(
                limit,
                cursor,
                status,
                riskLevel
            ).let { page ->
                VoiceLogsPage(
                    items = page.items.map { log ->
                        VoiceLogSummary(
                            id = log.id,
                            transcript = log.transcript,
                            interpretedIntent = log.interpretedIntent,
                            executionStatus = log.executionStatus,
                            riskLevel = log.riskLevel,
                            createdAt = log.createdAt
                        )
                    },
                    hasMore = page.hasMore,
                    nextBefore = page.nextBefore
                )
            }
        }
        // Both use cases share the single gateway above. The coordinator receives only the listing
        // use case, while the command-processing use case goes to the dashboard actions.
        val processVoiceCommandUseCase = ProcessVoiceCommandUseCase(voiceGateway)
        val listVoiceLogsPageUseCase = ListVoiceLogsPageUseCase(voiceGateway)
        val coordinator = AppSessionCoordinator(
            context = applicationContext,
            sessionStore = store,
            repository = repository,
            listVoiceLogsPageUseCase = listVoiceLogsPageUseCase,
        )
        // Stored in the field so that lifecycle callbacks and the Compose block reach this exact
        // instance.
        appSessionCoordinator = coordinator
        val actions = AppDashboardActions(
            coordinator = coordinator,
            repository = repository,
            processVoiceCommandUseCase = processVoiceCommandUseCase,
            invoicePdfGenerator = pdfGenerator
        )

        // If the field is null when this runs, the early return composes nothing at all.
        setContent {
            val boundCoordinator = appSessionCoordinator ?: return@setContent
            // Each emission from either flow triggers recomposition, which rebuilds the
            // DashboardUiState passed below.
            val state by boundCoordinator.state.collectAsState()
            val syncDiagnostics by boundCoordinator.syncDiagnostics.collectAsState()

            // Keyed on Unit, so start runs once when this composition first enters, not again on
            // each recomposition.
            LaunchedEffect(Unit) { boundCoordinator.start() }

            // Apply app language from state
            LaunchedEffect(state.appLanguage) {
                // Runs again whenever appLanguage changes, passing its code as a language tag to
                // the application-wide locale setting.
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(state.appLanguage.code)
                )
            }

            // The language provider wraps the theme, and the theme wraps Surface, so every screen
            // below sees both the current language and the current theme mode.
            BelteRixI18nProvider(language = state.appLanguage) {
                BelteRixTheme(mode = state.themeMode) {
                    Surface {
                        // This flag alone decides between the signed-in shell and the login
                        // screen. A sign-out that clears it swaps the whole tree to LoginScreen.
                        if (state.isAuthenticated) {
                            // Rebuilt from scratch on each recomposition. Domain lists are mapped
                            // to UI models with toUi. Permissions are turned into a set, so
                            // duplicates collapse. A null garageProfile stays null, and the sync
                            // scope is passed as its name string.
                            AuthenticatedShellScreen(
                                state = DashboardUiState(
                                    userRole = state.userRole,
                                    appLanguage = state.appLanguage,
                                    themeMode = state.themeMode,
                                    workshopType = state.workshopType,
                                    workflowMode = state.workflowMode,
                                    userPermissions = state.userPermissions.toSet(),
                                    invoiceConflictCount = state.invoiceConflictCount,
                                    paymentConflictCount = state.paymentConflictCount,
                                    repairOrderConflictCount = state.repairOrderConflictCount,
                                    genericConflictCount = state.genericConflictCount,
                                    invoicePendingCount = state.invoicePendingCount,
                                    paymentPendingCount = state.paymentPendingCount,
                                    repairOrderPendingCount = state.repairOrderPendingCount,
                                    genericPendingCount = state.genericPendingCount,
                                    parts = state.parts.map { it.toUi() },
                                    inventoryTransactions = state.inventoryTransactions.map { it.toUi() },
                                    customers = state.customers.map { it.toUi() },
                                    users = state.users.map { user ->
                                        TeamUserUi(
                                            id = user.id,
                                            email = user.email,
                                            role = user.role,
                                            isActive = user.isActive,
                                            roleAssignments = user.roles.map { TeamRoleAssignmentUi(it.roleId, it.name) }
                                        )
                                    },
                                    roles = state.roles.map { TeamRoleUi(it.id, it.name) },
                                    vehicles = state.vehicles.map { it.toUi() },
                                    repairOrders = state.repairOrders.map { it.toUi() },
                                    invoices = state.invoices.map { it.toUi() },
                                    voiceLogs = state.voiceLogs,
                                    hasMoreVoiceLogs = state.voiceLogsHasMore,
                                    garageProfile = state.garageProfile?.let {
                                        GarageProfileUi(
                                            id = it.id,
                                            name = it.name,
                                            legalName = it.legalName,
                                            address = it.address,
                                            phone = it.phone,
                                            secondaryPhone = it.secondaryPhone,
                                            logoUrl = it.logoUrl,
                                            taxId = it.taxId,
                                            invoiceNote = it.invoiceNote,
                                            workshopType = it.workshopType
                                        )
                                    },
                                    syncRealtimeConnected = syncDiagnostics.realtimeConnected,
                                    syncLastReason = syncDiagnostics.lastSyncReason,
                                    syncLastAtMs = syncDiagnostics.lastSyncAtMs,
                                    syncLastSucceeded = syncDiagnostics.lastSyncSucceeded,
                                    syncLastError = syncDiagnostics.lastSyncError,
                                    syncLastScope = syncDiagnostics.lastSyncScope.name
                                ),
                                actions = actions
                            )
                        } else {
                            // Read directly from the store during composition, so each
                            // recomposition of the logged-out branch sees the currently remembered
                            // values.
                            val preferredLoginEmail = store.getPreferredLoginEmail()
                            val preferredLoginPassword = store.getPreferredLoginPassword()
                            // Login goes through the coordinator so that it can update the
                            // authenticated state. Password-reset requests and completions call
                            // the repository directly and do not touch coordinator state.
                            LoginScreen(
                                onLogin = { email, password -> boundCoordinator.login(email, password) },
                                onPasswordResetRequest = { email -> repository.requestPasswordReset(email) },
                                onPasswordResetComplete = { email, code, newPassword ->
                                    repository.completePasswordReset(email, code, newPassword)
                                },
                                initialEmail = preferredLoginEmail ?: "user@sample.example",
                                // Demo password is only prefilled when no login email was remembered
                                initialPassword = if (!preferredLoginEmail.isNullOrBlank()) {
                                    // A remembered email that is not blank pairs with the
                                    // remembered password, or an empty string if none was stored.
                                    // With no remembered email, the email falls back to the sample
                                    // address and the password to the fixed literal below.
                                    preferredLoginPassword.orEmpty()
                                } else {
                                    "YOUR_DEMO_PASSWORD"
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The coordinator is stopped before the reference is cleared, so its work ends while it is
     * still reachable. Clearing the field makes any later lifecycle call a no-op.
     */
    override fun onDestroy() {
        appSessionCoordinator?.stop()
        appSessionCoordinator = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart, so the coordinator learns of foregrounding once the activity
        // has started.
        appSessionCoordinator?.onAppForegrounded()
    }

    override fun onStop() {
        // The coordinator is told about backgrounding before super.onStop runs, so it reacts while
        // the activity is still in its stopping transition.
        appSessionCoordinator?.onAppBackgrounded()
        super.onStop()
    }

    companion object {
        private const val REALTIME_TAG = "Realtime"
    }
}
