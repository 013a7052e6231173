package com.belterix.app

import com.belterix.data.remote.PresetSuggestionGroupResponse
import com.belterix.data.repository.QueuedMutationResolution
import com.belterix.data.repository.Repository
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.OwnerDashboardUi
import com.belterix.feature.dashboard.ReportSummaryUi
import com.belterix.feature.repair.PresetSuggestionGroupUi
import com.belterix.feature.repair.PresetSuggestionItemUi

class AppDashboardActions(
    internal val coordinator: AppSessionCoordinator,
    internal val repository: Repository,
    private val processVoiceCommandUseCase: ProcessVoiceCommandUseCase,
) : DashboardActions {

    /**
     * Uses the throwing variant, so a sync failure reaches the caller instead of returning a
     * status. Either outcome refreshes the snapshot before reporting "saved" or "queued".
     */
    private suspend fun syncQueuedMutation(syncRecordId: String): String = when (repository.syncQueuedGenericMutationOrThrow(syncRecordId)) {
        QueuedMutationResolution.SYNCED -> {
            coordinator.refreshSnapshotNow()
            "saved"
        }
        QueuedMutationResolution.QUEUED -> {
            coordinator.refreshSnapshotNow()
            "queued"
        }
    }

    /**
     * Same status strings and snapshot refresh as syncQueuedMutation, but calls the best-effort
     * repository variant.
     */
    suspend fun syncQueuedMutationBestEffort(syncRecordId: String): String = when (repository.syncQueuedGenericMutationBestEffort(syncRecordId)) {
        QueuedMutationResolution.SYNCED -> {
            coordinator.refreshSnapshotNow()
            "saved"
        }
        QueuedMutationResolution.QUEUED -> {
            coordinator.refreshSnapshotNow()
            "queued"
        }
    }

    // Sync failures are ignored; the snapshot is refreshed either way.
    private suspend fun syncFinancialStateNow() {
        runCatching { repository.syncPendingFinancialMutations() }
        coordinator.refreshSnapshotNow()
    }

    /**
     * Blank or whitespace-only input becomes "". A single character gets a trailing period, so " J
     * " becomes "J.". Longer names are only trimmed.
     */
    private fun normalizeOwnerName(value: String): String {
        val cleaned = value.trim()
        return when {
            cleaned.isBlank() -> ""
            cleaned.length == 1 -> "$cleaned."
            else -> cleaned
        }
    }

    /**
     * Trimmed makes shorter than two characters are dropped, so null, " " or "A" all yield "".
     */
    private fun normalizeVehicleMake(value: String?): String {
        val cleaned = value?.trim().orEmpty()
        return if (cleaned.length >= 2) cleaned else ""
    }

    private fun normalizeVehicleModel(value: String?): String = value?.trim().orEmpty()

    override suspend fun loadOwnerDashboard(): OwnerDashboardUi = repository.getOwnerDashboard()

    override suspend fun refreshSnapshot() {
        coordinator.refreshSnapshotNow()
    }

    override suspend fun refreshServer() {
        coordinator.refreshNow()
    }

    override suspend fun loadReportSummary(
        fromDate: String,
        toDate: String,
        page: Int,
        limit: Int,
    ): ReportSummaryUi = repository.getDashboardSummary(fromDate, toDate, page, limit)

    override suspend fun loadStartJobPresets(
        query: String,
        make: String?,
        model: String?,
    ): List<PresetSuggestionGroupUi> = loadPresetGroups("start_job", query, make, model)

    override suspend fun loadIssuePresets(
        query: String,
        make: String?,
        model: String?,
    ): List<PresetSuggestionGroupUi> = loadPresetGroups("issue", query, make, model)

    /**
     * Groups come back ordered by ascending priority, with ties broken by label. The language code
     * is read from coordinator state on each call, so a language change applies to the next
     * lookup.
     */
    private suspend fun loadPresetGroups(
        context: String,
        query: String,
        make: String?,
        model: String?,
    ): List<PresetSuggestionGroupUi> = repository.getRepairPresetSuggestions(
        context,
        query,
        make,
        model,
        coordinator.state.value.appLanguage.code,
    )
        .groups
        .sortedWith(
            compareBy<PresetSuggestionGroupResponse>({ it.priority }, { it.label }),
        )
        .map { group ->
            PresetSuggestionGroupUi(
                key = group.key,
                label = group.label,
                display = group.display,
                priority = group.priority,
                items = group.items.map { item ->
                    PresetSuggestionItemUi(
                        id = item.id,
                        label = item.label,
                        type = item.type,
                        domains = item.domains,
                        parentGroup = item.parentGroup,
                        source = item.source,
                        weight = item.weight,
                    )
                },
            )
        }

    override suspend fun loadMoreVoiceLogs() {
        coordinator.loadMoreVoiceLogs()
    }

    /**
     * Page size is fixed at 50. The returned nextBefore is the cursor to pass for the following
     * page.
     */
    override suspend fun loadVoiceLogsPage(
        status: String?,
        riskLevel: String?,
        cursor: String?,
    ): VoiceLogsPage = repository.listVoiceLogsPage(
        50,
        cursor,
        status,
        riskLevel,
    ).let { page ->
        VoiceLogsPage(
            items = page.items.map { item ->
                VoiceLogSummary(
                    id = item.id,
                    transcriptText = item.transcript,
                    intentType = item.interpretedIntent,
                    executionStatus = item.executionStatus,
                    riskLevel = item.riskLevel,
                    createdAt = item.createdAt,
                )
            },
            hasMore = page.hasMore,
            nextBefore = page.nextBefore,
        )
    }

    /**
     * The false flag marks an unconfirmed first pass, so no token or pin is sent.
     */
    override suspend fun voiceInitial(
        transcript: String,
        reason: String,
    ): VoiceCommandResult = processVoiceCommandUseCase(
        transcript,
        false,
        reason = reason,
    )

    /**
     * The true flag marks the confirmation pass. It carries the token and the optional pin.
     */
    override suspend fun voiceConfirm(
        transcript: String,
        token: String,
        reason: String,
        pin: String?,
    ): VoiceCommandResult = processVoiceCommandUseCase(
        transcript,
        true,
        token,
        reason,
        pin,
    )

    override suspend fun createPart(
        name: String,
        sku: String?,
        unitCost: Double,
        unitPrice: Double,
        minimumStock: Int,
        initialStock: Int,
    ): String {
        // The part is enqueued first, and only the returned sync record id drives the sync and
        // result.
        val syncRecordId = repository.enqueuePartCreate(
            name,
            sku,
            null,
            unitCost,
            unitPrice,
            minimumStock,
            initialStock,
        )
        return syncQueuedMutation(syncRecordId)
    }

    override suspend fun purchaseStock(
        partId: String,
        quantity: Int,
        unitCost: Double,
    ): String {
        // Every purchase from this screen carries the fixed note "Android UI purchase".
        val syncRecordId = repository.enqueueInventoryPurchase(
            partId,
            quantity,
            unitCost,
            null,
            "Android UI purchase",
        )
        return syncQueuedMutation(syncRecordId)
    }
}
