/*
 * Connects the dashboard's UI actions to the repository and the session coordinator. Most writes
 * follow one path: change the local rows, queue a mutation for sync, refresh the coordinator's
 * snapshot so screens show the change, then push to the server, either inline or in
 * backgroundSyncScope. activeMutationKeys is the state shared across calls. It makes a second
 * invoice or repair-item action on the same target fail while the first is still running. Before
 * queuing, versions are re-read from local rows where possible, so the expected version matches
 * the newest local copy. Invoice PDFs come from the server when it can supply one; otherwise they
 * are built from remote and local records.
 */
package com.belterix.app

import android.content.Context
import com.belterix.core.export.CsvShareExporter
import com.belterix.core.export.JsonShareExporter
import com.belterix.core.pdf.InvoiceGaragePayload
import com.belterix.core.pdf.InvoiceLinePayload
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.core.pdf.InvoicePdfPayload
import com.belterix.core.pdf.InvoiceVehiclePayload
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.DiagnosisIssuePayload
import com.belterix.data.remote.GarageProfileResponse
import com.belterix.data.remote.PresetSuggestionGroupResponse
import com.belterix.data.remote.UpdateGarageProfileRequest
import com.belterix.data.repository.QueuedMutationResolution
import com.belterix.data.repository.Repository
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.DirectSaleInvoiceUi
import com.belterix.feature.dashboard.DirectSaleLineUi
import com.belterix.feature.dashboard.DirectSaleVehicleUi
import com.belterix.feature.dashboard.EstimateUi
import com.belterix.feature.dashboard.ExistingVehicleMatchUi
import com.belterix.feature.dashboard.GarageProfileUi
import com.belterix.feature.dashboard.OwnerDashboardUi
import com.belterix.feature.dashboard.ReminderUi
import com.belterix.feature.dashboard.ReportSummaryUi
import com.belterix.feature.dashboard.TimeLogUi
import com.belterix.feature.repair.DiagnosisIssueUi
import com.belterix.feature.repair.FastIntakeResult
import com.belterix.feature.repair.MechanicOptionUi
import com.belterix.feature.repair.PresetSuggestionGroupUi
import com.belterix.feature.repair.PresetSuggestionItemUi
import com.belterix.feature.repair.RepairOrderItemUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.RepairTransitionUi
import com.belterix.feature.repair.encodeDiagnosisIssuesJson
import com.belterix.feature.repair.formatComplaintFromIssues
import com.belterix.feature.repair.mergeDiagnosisIssues
import com.belterix.feature.repair.parseDiagnosisIssuesJson
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode
import java.io.File
import java.math.BigDecimal
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Only the coordinator, repository, voice use case and PDF generator must be supplied, because the
 * CSV and JSON exporters default to new instances.
 */
class AppDashboardActions(
    internal val coordinator: AppSessionCoordinator,
    internal val repository: Repository,
    private val processVoiceCommandUseCase: ProcessVoiceCommandUseCase,
    private val invoicePdfGenerator: InvoicePdfGenerator,
    private val csvShareExporter: CsvShareExporter = CsvShareExporter(),
    private val jsonShareExporter: JsonShareExporter = JsonShareExporter(),
) : DashboardActions {
    // Keys of mutations currently in progress; a key can only run once at a time.
    private val activeMutationKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshNow calls
     * still launch. The handler keeps the failure inside the scope: unhandled, a sync that can't
     * reach the server would reach the thread's handler and end the app.
     */
    private val backgroundSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    /**
     * Serialises suspending work per key. The key names both the operation and its target, so
     * "repair-item-update:A" blocks a second update of item A but not a delete of A or an update
     * of item B.
     */
    private suspend fun <T> runExclusiveMutation(
        key: String,
        block: suspend () -> T,
    ): T {
        // Set.add returns false when the key is already present, so an overlapping call fails at
        // once with IllegalStateException instead of waiting for the first call.
        if (!activeMutationKeys.add(key)) {
            error("Please wait. Previous action is still saving.")
        }
        return try {
            block()
        } finally {
            // Runs on success and on exception, so a failed block never leaves its key stuck. Work
            // launched inside the block into backgroundSyncScope can still be running after the
            // key is released.
            activeMutationKeys.remove(key)
        }
    }

    /**
     * Scans the whole local repair order list by id and returns the caller's fallback when no row
     * matches.
     */
    private suspend fun latestRepairVersion(
        repairOrderId: String,
        fallback: Int,
    ): Int = repository.listLocalRepairOrders().firstOrNull { entity ->
        entity.id == repairOrderId
    }?.version ?: fallback

    /**
     * Renders a number without needless decimals. 15.0 gives "15" through the whole-number branch.
     * 7.5 is formatted as "7.50", which trims to "7.5". 12.345 rounds to "12.35". 0.004 becomes
     * "0.00", then "0.", then "0". Locale.US fixes the separator as '.', which the final trim
     * depends on.
     */
    private fun trimDecimal(value: Double): String =
        if (value == value.toLong().toDouble()) {
            value.toLong().toString()
        } else {
            String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
        }

    /**
     * Reads the item's current local version and returns the fallback when the item row is absent.
     */
    private suspend fun latestRepairItemVersion(
        itemId: String,
        fallback: Int,
    ): Int = repository.findLocalRepairOrderItem(itemId)?.version ?: fallback

    /**
     * Matches on the invoice id only, not the invoice number, and returns the fallback when
     * nothing matches.
     */
    private suspend fun latestInvoiceVersion(
        invoiceId: String,
        fallback: Int,
    ): Int = repository.listLocalInvoices().firstOrNull { entity ->
        entity.id == invoiceId
    }?.version ?: fallback

    /**
     * Collapses repair items whose content matches even when their ids and versions differ. For
     * example, two PART rows with the same order, reference, description "oil filter", quantity
     * "1", price "50000" and total "50000" leave one row: the copy that sorts first.
     */
    private fun dedupeRepairItems(
        items: List<RepairOrderItemEntity>,
    ): List<RepairOrderItemEntity> {
        val seen = LinkedHashSet<String>()
        // Sorting newest-first lets the filter keep the most recently updated copy of each
        // duplicate. The surviving items are then put back in update order.
        return items
            .sortedWith(
                DedupeRepairItemsThenVersionDesc(DedupeRepairItemsUpdatedDesc()),
            )
            .filter { item ->
                val normalizedDescription = item.description.trim().lowercase(Locale.ROOT)
                // The signature ignores id, version, linkedIssueId and timestamps. Type is
                // upper-cased and description lower-cased, so "Part"/"Oil Filter" and "PART"/"oil
                // filter" match. Quantity and prices are compared as trimmed text, so "1" and
                // "1.0" count as different.
                val signature = listOf(
                    item.repairOrderId,
                    item.type.trim().uppercase(Locale.ROOT),
                    item.referenceId?.trim().orEmpty(),
                    normalizedDescription,
                    item.quantity.trim(),
                    item.unitPrice.trim(),
                    item.totalPrice.trim(),
                ).joinToString("|")
                // add returns true only the first time a signature is seen, so it works as the
                // filter predicate.
                seen.add(signature)
            }
            .sortedWith(DedupeRepairItemsUpdatedAsc())
    }

    override fun setAppLanguage(language: AppLanguage) {
        coordinator.setAppLanguage(language)
    }

    override fun setAppearanceMode(themeMode: ThemeMode) {
        coordinator.setThemeMode(themeMode)
    }

    /**
     * Not suspending: it launches the coordinator refresh and returns at once. Any failure stays
     * in the scope's empty exception handler, so the caller never learns of it.
     */
    override fun refreshNow() {
        backgroundSyncScope.launch {
            coordinator.refreshNow()
        }
    }

    /**
     * Sends the profile straight to the server with no local queue. A network or server error
     * therefore reaches the caller, and the snapshot is not refreshed.
     */
    override suspend fun updateGarageProfile(
        name: String,
        legalName: String,
        address: String,
        phone: String,
        secondaryPhone: String,
        logoUrl: String?,
        taxId: String,
        invoiceNote: String,
    ): GarageProfileUi {
        // name is trimmed but kept even when blank, while each optional field becomes null when
        // blank. For example, address " " is sent as null.
        val request = UpdateGarageProfileRequest(
            name = name.trim(),
            legalName = legalName.cleanOptional(),
            address = address.cleanOptional(),
            phone = phone.cleanOptional(),
            secondaryPhone = secondaryPhone.cleanOptional(),
            logoUrl = logoUrl.cleanOptional(),
            taxId = taxId.cleanOptional(),
            invoiceNote = invoiceNote.cleanOptional(),
            false,
        )
        val response = repository.updateGarageProfileRemote(request)
        // The snapshot refresh runs after the server accepts the change and before the response is
        // mapped for the screen.
        coordinator.refreshSnapshotNow()
        return response.toGarageProfileUi()
    }

    /**
     * " ABC " gives "ABC". Both "   " and null give null.
     */
    private fun String?.cleanOptional(): String? = this?.trim()?.takeIf(String::isNotBlank)

    /**
     * Copies the response field by field into the UI model, including workshopType, which the
     * update request does not send.
     */
    private fun GarageProfileResponse.toGarageProfileUi(): GarageProfileUi =
        GarageProfileUi(
            id = id,
            name = name,
            legalName = legalName,
            address = address,
            phone = phone,
            secondaryPhone = secondaryPhone,
            logoUrl = logoUrl,
            taxId = taxId,
            invoiceNote = invoiceNote,
            workshopType = workshopType,
        )


    /**
     * Both outcomes refresh the snapshot. The returned word tells the UI whether the server
     * accepted the change ("saved") or it is still waiting ("queued"). No exception from the
     * repository call is caught here, so it reaches the caller.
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
     * Public variant used by the repair-item update and delete paths. The result words and the
     * snapshot refresh match syncQueuedMutation; only the repository call differs.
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
        // Runs even when the sync above threw, so a finalize, void or waive queued offline still
        // shows up in the snapshot.
        coordinator.refreshSnapshotNow()
    }

    /**
     * A blank name becomes "", a one-character name gets a period ("S" becomes "S."), and longer
     * names stay as trimmed.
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
     * Makes shorter than two characters after trimming are dropped: "A" and null give "", and " Ab
     * " gives "Ab".
     */
    private fun normalizeVehicleMake(value: String?): String {
        val cleaned = value?.trim().orEmpty()
        return if (cleaned.length >= 2) cleaned else ""
    }

    private fun normalizeVehicleModel(value: String?): String = value?.trim().orEmpty()

    /**
     * error() turns a null dashboard into an IllegalStateException carrying this message.
     */
    override suspend fun loadOwnerDashboard(): OwnerDashboardUi = repository.getOwnerDashboard() ?: error("Unable to load owner dashboard")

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

    /**
     * Uses the "start_job" preset context; loadIssuePresets asks the same path for "issue".
     */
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
     * Sends the app language code from the coordinator's current state with the query. Groups are
     * ordered by ascending priority, then by label. Items inside each group keep the server's
     * order.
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
     * The page size is fixed at 50. Pass a null cursor for the first page, and nextBefore from the
     * returned page to get the next one while hasMore is true.
     */
    override suspend fun loadVoiceLogsPage(
        status: String,
        riskLevel: String,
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
                    transcript = item.transcript,
                    interpretedIntent = item.interpretedIntent,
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
     * Calls the voice use case with the flag set to false and no token or pin. voiceConfirm makes
     * the same call with true plus the token and pin.
     */
    override suspend fun voiceInitial(
        transcript: String,
        reason: String,
    ): VoiceCommandResult = processVoiceCommandUseCase(
        transcript,
        false,
        reason = reason,
    )

    override suspend fun voiceConfirm(
        transcript: String,
        token: String,
        reason: String,
        pin: String,
    ): VoiceCommandResult = processVoiceCommandUseCase(
        transcript,
        true,
        token,
        reason,
        pin,
    )

    /**
     * Queues the part creation and then tries to sync it. The result is "saved" or "queued", and
     * any repository exception reaches the caller. The third argument is always null here.
     */
    override suspend fun createPart(
        name: String,
        sku: String,
        unitCost: Double,
        unitPrice: Double,
        minimumStock: Int,
        initialStock: Int,
    ): String {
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
        // Each purchase carries a fixed note and null for the fourth argument.
        val syncRecordId = repository.enqueueInventoryPurchase(
            partId,
            quantity,
            unitCost,
            null,
            "Android UI purchase",
        )
        return syncQueuedMutation(syncRecordId)
    }

    override suspend fun returnStock(
        partId: String,
        quantity: Int,
        unitCost: Double?,
        returnSource: String,
        referenceId: String?,
        reason: String
    ): String {
        // Forwards the return source, optional reference and reason, and then tries the sync like
        // the other stock mutations.
        val syncId = repository.enqueueInventoryReturn(
            partId,
            quantity,
            unitCost,
            returnSource,
            referenceId,
            reason ?: "Android UI return"
        )
        return syncQueuedMutation(syncId)
    }

    /**
     * Queues the adjustment with the target level and reason as given, then tries to sync it.
     */
    override suspend fun adjustStock(partId: String, targetStock: Int, reason: String): String {
        val syncId = repository.enqueueInventoryAdjust(partId, targetStock, reason)
        return syncQueuedMutation(syncId)
    }

    override suspend fun refreshInventory() {
        coordinator.refreshInventoryNow()
    }

    override suspend fun refreshRepairs() {
        coordinator.refreshRepairsOnly()
    }

    override suspend fun enrichVehicleProfile(
        vehicleId: String,
        expectedVehicleVersion: Int,
        customerId: String,
        ownerName: String,
        ownerPhone: String,
        make: String,
        model: String,
        year: Int?,
        vin: String,
        plateNumber: String?
    ) {
        val generatedCustomerId = customerId ?: run {
            if (!ownerName.isNullOrBlank() || !ownerPhone.isNullOrBlank()) {
                UUID.randomUUID().toString()
            } else {
                null
            }
        }

        // Passes the caller's expected vehicle version, which the repository uses to detect
        // concurrent edits.
        repository.enrichVehicleProfile(
            vehicleId,
            expectedVehicleVersion,
            generatedCustomerId,
            ownerName,
            ownerPhone,
            make,
            model,
            year,
            vin,
            plateNumber
        )
        // The profile screen sends the vehicle version that the state holds, so a next edit in a
        // row must see the version this edit produced, before the sync below refreshes it.
        coordinator.refreshSnapshotNow()
        // After the local snapshot is current, the full refresh pushes the queued change and pulls
        // the server state. It suspends, so the caller waits for both.
        coordinator.refreshNow()
    }

    /**
     * Creates a DRAFT order at version 1 with NORMAL priority. Its diagnosis issues are seeded
     * from the complaint by mergeDiagnosisIssues with no existing issues. It is written locally
     * first, and refreshNow then syncs it.
     */
    override suspend fun createRepairOrder(vehicleId: String, complaint: String) {
        val repairOrderId = UUID.randomUUID().toString()
        repository.createRepairOrderLocal(
            RepairOrderEntity(
                id = repairOrderId,
                vehicleId = vehicleId,
                complaint = complaint,
                diagnosisIssuesJson = encodeDiagnosisIssuesJson(
                    mergeDiagnosisIssues(complaint = complaint, existing = emptyList())
                ),
                priority = "NORMAL",
                status = "DRAFT",
                mileage = null,
                assignedTo = null,
                version = 1,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        )
        coordinator.refreshNow()
    }

    /**
     * Creates customer, vehicle and repair order in that order, so each row refers to one that
     * already exists locally. All three share one timestamp and start at version 1.
     */
    override suspend fun createFastIntake(
        plateNumber: String,
        ownerName: String,
        ownerPhone: String,
        make: String,
        model: String,
        complaint: String
    ): FastIntakeResult {
        // A blank owner name stays "" here, unlike registerVehicle, which falls back to the plate
        // number.
        val normalizedOwnerName = normalizeOwnerName(ownerName)
        val normalizedMake = normalizeVehicleMake(make)
        val normalizedModel = normalizeVehicleModel(model)
        val customerId = UUID.randomUUID().toString()
        val vehicleId = UUID.randomUUID().toString()
        val repairOrderId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        repository.createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = normalizedOwnerName,
                phone = ownerPhone.trim().ifBlank { null },
                email = null,
                address = null,
                version = 1,
                updatedAt = now
            )
        )

        repository.createVehicleLocal(
            VehicleEntity(
                id = vehicleId,
                customerId = customerId,
                make = normalizedMake,
                model = normalizedModel,
                year = null,
                vin = null,
                plateNumber = plateNumber.trim(),
                version = 1,
                updatedAt = now
            )
        )

        repository.createRepairOrderLocal(
            RepairOrderEntity(
                id = repairOrderId,
                vehicleId = vehicleId,
                complaint = complaint.trim().ifBlank { "General check" },
                diagnosisIssuesJson = encodeDiagnosisIssuesJson(
                    mergeDiagnosisIssues(
                        complaint = complaint.trim().ifBlank { "General check" },
                        existing = emptyList()
                    )
                ),
                priority = "NORMAL",
                status = "DRAFT",
                mileage = null,
                assignedTo = null,
                version = 1,
                createdAt = now,
                updatedAt = now
            )
        )
        coordinator.refreshSnapshotNow()
        coordinator.refreshSnapshotNow()
        coordinator.refreshSnapshotNow()
        // refreshNow runs after the local snapshot refreshes, so the new records are on screen
        // before the server round trip.
        coordinator.refreshNow()
        // Returns the generated ids so the caller can open the new vehicle and job directly.
        return FastIntakeResult(vehicleId = vehicleId, repairOrderId = repairOrderId)
    }



    /**
     * Registers a customer and vehicle without a repair order.
     */
    override suspend fun registerVehicle(
        plateNumber: String,
        ownerName: String,
        ownerPhone: String,
        make: String,
        model: String,
        year: Int?,
        vin: String
    ): FastIntakeResult {
        val customerDisplayName = normalizeOwnerName(ownerName)
        val cleanMake = normalizeVehicleMake(make)
        val cleanModel = normalizeVehicleModel(model)
        val normalizedPhone = ownerPhone.trim().ifBlank { null }
        val cleanPlate = plateNumber.trim()
        val customerId = UUID.randomUUID().toString()
        val vehicleId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        // Without an owner name, the plate number stands in as the customer name.
        repository.createCustomerLocal(
            CustomerEntity(
                id = customerId,
                name = customerDisplayName.ifBlank { cleanPlate },
                phone = normalizedPhone,
                email = null,
                address = null,
                version = 1,
                updatedAt = now
            )
        )
        repository.createVehicleLocal(
            VehicleEntity(
                id = vehicleId,
                customerId = customerId,
                make = cleanMake,
                model = cleanModel,
                year = year,
                vin = vin?.trim()?.ifBlank { null },
                plateNumber = plateNumber.trim(),
                version = 1,
                updatedAt = now
            )
        )

        coordinator.refreshSnapshotNow()
        coordinator.refreshNow()
        // No repair order is created, so the result carries the literal "none" as its repair order
        // id, and callers must check for it.
        return FastIntakeResult(vehicleId = vehicleId, repairOrderId = "none")
    }


    /**
     * Maps each server transition to its target status, whether a reason is required, and whether
     * it is currently allowed.
     */
    override suspend fun loadRepairTransitions(repairOrderId: String): List<RepairTransitionUi> {
        return repository.loadRepairOrderTransitions(repairOrderId).map {
            RepairTransitionUi(
                toStatus = it.toStatus,
                requiresReason = it.requiresReason,
                allowed = it.allowed
            )
        }
    }


    override suspend fun loadAssignableMechanics(): List<MechanicOptionUi> {
        return repository.listAssignableMechanics().map { user ->
            MechanicOptionUi(id = user.id, label = "${user.email} (${user.role})")
        }
    }


    override suspend fun assignRepairMechanic(
        repairOrderId: String,
        expectedVersion: Int,
        mechanicUserId: String
    ) {
        // A direct repository call with the caller's expected version. Any error reaches the
        // caller before the refresh runs.
        repository.assignRepairMechanic(
            repairOrderId = repairOrderId,
            expectedVersion = expectedVersion,
            mechanicUserId = mechanicUserId
        )
        coordinator.refreshNow()
    }

    override suspend fun updateRepairIssue(
        repairOrderId: String,
        expectedVersion: Int,
        complaint: String,
        diagnosisIssues: List<DiagnosisIssueUi>
    ) {
        // Drop blank issues and duplicates by id and case-insensitive text.
        val normalized = diagnosisIssues
            .map { it.copy(issue = it.issue.trim()) }
            .filter { it.issue.isNotBlank() }
            .distinctBy { "${it.id.orEmpty()}::${it.issue.lowercase()}" }
            .let { parsed ->
                if (parsed.isEmpty()) mergeDiagnosisIssues(complaint.trim(), emptyList()) else parsed
            }

        // The stored complaint text is derived from the normalised issues. For example, input
        // issues ["", " brake noise "] keep only "brake noise", and the text is built from that
        // list. The raw complaint is used only when even the merge produced no issues.
        val legacy = if (normalized.isEmpty()) complaint.trim() else formatComplaintFromIssues(normalized)
        // Fails with IllegalStateException before any local write or queueing, so an empty issue
        // set changes nothing.
        check(legacy.isNotBlank()) { "Issue cannot be empty" }

        val issuesJson = encodeDiagnosisIssuesJson(normalized)
        // The local row is written before the mutation is queued, so the snapshot refresh below
        // already shows the new issues.
        repository.updateRepairOrderLocal(
            repairOrderId = repairOrderId,
            complaint = legacy,
            diagnosisIssuesJson = issuesJson
        )
        // Only the complaint, the issue list and the expected version are set. Every other
        // positional field is passed as null.
        repository.enqueueRepairOrderUpdate(
            repairOrderId,
            null,
            legacy,
            normalized.map { DiagnosisIssuePayload(id = it.id, issue = it.issue) },
            null,
            null,
            null,
            null,
            null,
            null,
            expectedVersion
        )
        coordinator.refreshSnapshotNow()

        // The server refresh runs after this method returns. Its failure is caught, so the issue
        // edit still counts as done locally.
        backgroundSyncScope.launch {
            runCatching { coordinator.refreshNow() }
        }
    }


    override suspend fun loadEstimate(repairOrderId: String): EstimateUi? {
        // Returns null when the repository has no estimate for this order.
        val estimate = repository.getEstimate(repairOrderId) ?: return null
        return EstimateUi(
            status = estimate.estimateStatus,
            notes = estimate.estimateNotes
        )
    }


    override suspend fun requestEstimate(repairOrderId: String, expectedVersion: Int, notes: String?) {
        // The three estimate calls go straight to the repository without refreshing the snapshot,
        // so the screen must reload to see the change.
        repository.requestEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, notes = notes)
    }


    override suspend fun approveEstimate(repairOrderId: String, expectedVersion: Int, reason: String?) {
        repository.approveEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, reason = reason)
    }


    override suspend fun rejectEstimate(repairOrderId: String, expectedVersion: Int, reason: String) {
        repository.rejectEstimate(repairOrderId = repairOrderId, expectedVersion = expectedVersion, reason = reason)
    }


    /**
     * Maps each server time log to the screen model, keeping its start and end times and the
     * duration in minutes.
     */
    override suspend fun loadTimeLogs(repairOrderId: String): List<TimeLogUi> =
        repository.listTimeLogs(repairOrderId).map {
            TimeLogUi(
                id = it.id,
                startedAt = it.startedAt,
                endedAt = it.endedAt,
                durationMinutes = it.durationMinutes
            )
        }

    override suspend fun startTimeLog(repairOrderId: String, mechanicId: String) {
        repository.startTimeLog(repairOrderId, mechanicId)
    }

    override suspend fun stopTimeLog(repairOrderId: String, logId: String) {
        repository.stopTimeLog(repairOrderId, logId)
    }

    override suspend fun deleteTimeLog(repairOrderId: String, logId: String) {
        repository.deleteTimeLog(repairOrderId, logId)
    }

    override suspend fun loadReminders(vehicleId: String): List<ReminderUi> =
        repository.listReminders(vehicleId)
            .map {
                ReminderUi(
                    id = it.id,
                    reminderDate = it.reminderDate,
                    type = it.type,
                    status = it.status,
                    channel = it.channel
                )
            }

    override suspend fun createReminder(
        vehicleId: String,
        customerId: String?,
        reminderDate: String,
        type: String,
        channel: String,
        notes: String?
    ) {
        // A null customer id is sent as an empty string.
        repository.createReminder(vehicleId, customerId.orEmpty(), reminderDate, type, channel, notes)
    }

    override suspend fun deleteReminder(vehicleId: String, reminderId: String) {
        repository.deleteReminder(vehicleId, reminderId)
    }

    override suspend fun transitionRepairStatus(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int,
        reason: String?
    ) {
        // Failures are ignored; the locally cached version is used below either way.
        runCatching { repository.loadRepairOrderTransitions(repairOrderId) }
        // The locally cached version wins over the caller's value. If the screen holds version 3
        // but the local row is at 4, the transition is queued against 4. The caller's value is
        // used only when the row is absent.
        val freshVersion = repository.listLocalRepairOrders()
            .firstOrNull { it.id == repairOrderId }
            ?.version
            ?: expectedVersion
        repository.enqueueRepairOrderStatusTransition(
            repairOrderId = repairOrderId,
            toStatus = toStatus,
            expectedVersion = freshVersion,
            reason = reason
        )
        // Syncs only this repair order's queued mutations and waits for the result.
        val syncResult = repository.syncRepairOrderMutationsForRepairNow(repairOrderId)
        // Any conflict or failure in that sync throws before the snapshot refresh, so the screen
        // keeps its previous state.
        if (syncResult.conflictCount > 0 || syncResult.failedCount > 0) {
            throw IllegalStateException("Unable to change job status. Refresh and try again.")
        }
        coordinator.refreshSnapshotNow()
        // The follow-up work runs in the background scope with this instance and the order id. Its
        // failures are absorbed by the scope's handler.
        backgroundSyncScope.launch { AppDashboardActionsTransitionRepairStatus(this@AppDashboardActions, repairOrderId)() }
    }

    override suspend fun createInvoice(repairOrderId: String) {
        // The per-order key stops a second tap from creating a second invoice while the first is
        // running. That tap fails with the "Please wait" message instead.
        runExclusiveMutation(key = "repair-invoice:$repairOrderId") {
            repository.createInvoiceForRepair(repairOrderId)
            coordinator.refreshSnapshotNow()
            // The key is released as soon as this launch returns, not when the background refresh
            // finishes.
            backgroundSyncScope.launch { refreshAfterCreateInvoice() }
        }
    }

    /**
     * The same plate search backs both vehicle pickers and maps each match to the model each
     * screen expects.
     */
    override suspend fun searchExistingVehicles(query: String): List<ExistingVehicleMatchUi> =
        repository.searchVehiclesByPlate(query).map {
            ExistingVehicleMatchUi(
                id = it.id,
                plateNumber = it.plateNumber,
                make = it.make,
                model = it.model
            )
        }

    override suspend fun searchDirectSaleVehicles(query: String): List<DirectSaleVehicleUi> =
        repository.searchVehiclesByPlate(query).map {
            DirectSaleVehicleUi(
                id = it.id,
                plateNumber = it.plateNumber,
                make = it.make,
                model = it.model
            )
        }

    override suspend fun quickCreateDirectSaleVehicle(plateNumber: String): DirectSaleVehicleUi {
        val created = repository.quickCreateVehicleByPlate(plateNumber)
        val local = repository.listLocalVehicles().firstOrNull { it.id == created.id }
        // A vehicle with no customer yet gets its profile filled in from the plate number.
        if (local?.customerId == null) {
            // The vehicle is read again so the enrichment sends its current version, or 1 if the
            // row cannot be found locally.
            val currentLocal = repository.listLocalVehicles().firstOrNull { it.id == created.id }
            // The generated customer is named after the plate number. Make, model, year, VIN and
            // plate are passed as null.
            repository.enrichVehicleProfile(
                vehicleId = created.id,
                expectedVehicleVersion = currentLocal?.version ?: 1,
                customerId = UUID.randomUUID().toString(),
                ownerName = created.plateNumber,
                ownerPhone = null,
                make = null,
                model = null,
                year = null,
                vin = null,
                plateNumber = null,
            )
        }
        coordinator.refreshSnapshotNow()
        return DirectSaleVehicleUi(id = created.id, plateNumber = created.plateNumber, make = created.make, model = created.model)
    }
    /**
     * The invoice is created through the repository. refreshNow then runs before the id and number
     * are returned to the screen.
     */
    override suspend fun createDirectSale(vehicleId: String, items: List<DirectSaleLineUi>): DirectSaleInvoiceUi {
        val created = repository.createDirectSaleInvoice(vehicleId, items)
        coordinator.refreshNow()
        return DirectSaleInvoiceUi(created.id, created.invoiceNumber)
    }
    /**
     * Finalizing and voiding are queued, then synced with errors ignored, so both return normally
     * even offline.
     */
    override suspend fun finalizeInvoice(invoiceId: String, expectedVersion: Int) { repository.enqueueFinalizeInvoice(invoiceId, expectedVersion); syncFinancialStateNow() }
    override suspend fun voidInvoice(invoiceId: String, expectedVersion: Int, reason: String?) { repository.enqueueVoidInvoice(invoiceId, expectedVersion, reason); syncFinancialStateNow() }
    /**
     * Unlike finalize, void and waive, the payment is confirmed with a method that can throw. On
     * failure, the exception skips the snapshot refresh and reaches the caller. A null reference
     * number is sent as "".
     */
    override suspend fun createPayment(invoiceId: String, amount: Double, method: String, expectedVersion: Int, referenceNumber: String?) {
        val queuedId = repository.enqueueCreatePayment(invoiceId, amount, method, referenceNumber.orEmpty(), expectedVersion)
        repository.confirmQueuedPaymentOrThrow(queuedId)
        coordinator.refreshSnapshotNow()
    }
    override suspend fun waiveInvoice(invoiceId: String, amount: Double, expectedVersion: Int, reason: String) {
        // The repository takes expectedVersion before amount, the reverse of this method's
        // parameter order.
        repository.enqueueWaiveInvoice(invoiceId, expectedVersion, amount, reason)
        syncFinancialStateNow()
    }

    override suspend fun saveCheckInHistory(
        repairOrderId: String,
        expectedVersion: Int,
        odometer: Int?,
        bodyCondition: String?,
        color: String,
        others: String,
    ) {
        // Free-text check-in fields are trimmed and stored as null when blank.
        repository.updateRepairOrderLocal(
            repairOrderId,
            null,
            null,
            odometer,
            bodyCondition?.trim()?.ifBlank { null },
            color?.trim()?.ifBlank { null },
            others?.trim()?.ifBlank { null },
        )
        // Queues the same check-in values as the local write, with the expected version last, so
        // the server receives what the screen already shows.
        repository.enqueueRepairOrderUpdate(
            repairOrderId, null, null, null, null, odometer,
            bodyCondition?.trim()?.ifBlank { null },
            color?.trim()?.ifBlank { null },
            others?.trim()?.ifBlank { null },
            null, expectedVersion,
        )
        coordinator.refreshSnapshotNow()
        // The second refresh runs only once the background sync reports no pending writes.
        // Otherwise the snapshot stays as it was after the local refresh above.
        backgroundSyncScope.launch {
            val snapshot = repository.syncPendingFinancialMutations()
            if (!snapshot.hasPendingWrites) {
                coordinator.refreshSnapshotNow()
            }
        }
    }

    override suspend fun setUserActive(userId: String, isActive: Boolean) {
        // The user-management calls go straight to the repository, then run a full refresh. Errors
        // reach the caller and skip the refresh.
        repository.setRbacUserActive(userId, isActive)
        coordinator.refreshNow()
    }

    override suspend fun assignUserRole(userId: String, roleId: String) {
        repository.assignRbacUserRole(userId, roleId)
        coordinator.refreshNow()
    }

    override suspend fun revokeUserRole(userId: String, roleId: String) {
        repository.revokeRbacUserRole(userId, roleId)
        coordinator.refreshNow()
    }

    override suspend fun createRepairItem(
        repairOrderId: String,
        expectedVersion: Int,
        type: String,
        linkedIssueId: String?,
        referenceId: String,
        description: String,
        quantity: Double,
        unitPrice: Double,
    ) {
        // The key is per repair order, so two item creations on the same order cannot overlap,
        // while creations on different orders can.
        runExclusiveMutation("repair-item-create:$repairOrderId") {
            val itemId = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val currentOrder = repository.listLocalRepairOrders().firstOrNull { it.id == repairOrderId }
            // Prefers the local order version over the caller's value. It is floored at 1 when
            // queued.
            val baseVersion = currentOrder?.version ?: expectedVersion
            // Going through Double.toString avoids the long binary expansion of the double. For
            // quantity 2.0 and price 12500.0, the values are "2", "12500" and total "25000", since
            // toPlainString undoes the exponent form that stripTrailingZeros can produce.
            val normalizedQuantity = BigDecimal(quantity.toString()).stripTrailingZeros().toPlainString()
            val normalizedUnitPrice = BigDecimal(unitPrice.toString()).stripTrailingZeros().toPlainString()
            val totalPrice = BigDecimal((quantity * unitPrice).toString()).stripTrailingZeros().toPlainString()
            // Stock is tracked only for PART items with a non-blank reference id. Other types
            // leave partId null.
            val partId = referenceId?.takeIf { type.equals("PART", ignoreCase = true) && it.isNotBlank() }

            // The item sync state is healed before the new row and its mutation are written.
            repository.healRepairOrderItemSyncState(repairOrderId)
            repository.createRepairOrderItemLocal(
                RepairOrderItemEntity(
                    id = itemId,
                    repairOrderId = repairOrderId,
                    type = type,
                    linkedIssueId = linkedIssueId,
                    referenceId = referenceId,
                    description = description,
                    quantity = normalizedQuantity,
                    unitPrice = normalizedUnitPrice,
                    totalPrice = totalPrice,
                    version = 1,
                    updatedAt = now,
                ),
            )
            if (partId != null) {
                // Stock usage is reflected locally at once, so inventory screens show the part as
                // used before the server answers.
                repository.reflectLocalRepairPartUsage(partId, quantity)
            }
            // localItemId ties the queued create to the local row. The returned submission is kept
            // for the attention report below.
            val submission = repository.enqueueRepairOrderItemCreate(
                repairOrderId, maxOf(baseVersion, 1), type, linkedIssueId, referenceId, description, quantity, unitPrice,
                localItemId = itemId,
            )
            coordinator.refreshSnapshotNow()

            backgroundSyncScope.launch {
                val synced = repository.syncPendingFinancialMutations()
                // While writes are still pending, the user is told the item needs attention, and
                // the stock check below is skipped.
                if (synced.hasPendingWrites) {
                    coordinator.reportSyncActionRequired(
                        "Item pekerjaan belum dikirim dan membutuhkan perhatian pengguna.",
                        submission,
                    )
                    return@launch
                }
                // Checks whether the local row for the new item is still present after the sync.
                val remoteItem = repository.listLocalRepairOrderItems(repairOrderId).firstOrNull { it.id == itemId }
                if (remoteItem == null && partId != null && quantity > 0.0) {
                    // The server kept no matching item, so the locally reflected part usage is reverted.
                    repository.reflectLocalRepairPartUsage(partId, -quantity)
                }
                coordinator.refreshSnapshotNow()
            }
        }
    }

    // Applies a change to a local repair order item, adjusts the part usage of the old and new
    // references, queues the change for sync and then refreshes the session snapshot.
    override suspend fun updateRepairItem(
        repairOrderId: String,
        itemId: String,
        expectedOrderVersion: Int,
        expectedItemVersion: Int,
        type: String,
        referenceId: String,
        description: String,
        quantity: Double?,
        unitPrice: Double?
    ) {
        // The key is per item, so two updates of the same item cannot overlap, while a delete of
        // it can.
        runExclusiveMutation<Unit>("repair-item-update:$itemId") {
            val item: RepairOrderItemEntity = repository.findLocalRepairOrderItem(itemId)
                ?: throw IllegalStateException("Repair item not found")
            val now = System.currentTimeMillis()
            val nextType = type ?: item.type
            val nextReferenceId = referenceId ?: item.referenceId
            val nextDescription = description ?: item.description
            // A null quantity falls back to the stored text. If that text does not parse, the
            // method throws before anything is written. Price works the same way.
            val nextQuantity = quantity ?: item.quantity.toDoubleOrNull() ?: throw IllegalStateException("Invalid quantity")
            val nextUnitPrice = unitPrice ?: item.unitPrice.toDoubleOrNull() ?: throw IllegalStateException("Invalid price")

            // The item sync state is healed before the local row changes.
            repository.healRepairOrderItemSyncState(repairOrderId)

            val quantityText = BigDecimal(nextQuantity.toString()).stripTrailingZeros().toPlainString()
            val unitPriceText = BigDecimal(nextUnitPrice.toString()).stripTrailingZeros().toPlainString()
            val totalText = BigDecimal((nextQuantity * nextUnitPrice).toString()).stripTrailingZeros().toPlainString()
            // The local copy's version is bumped by one. The queued update below still sends the
            // pre-edit item.version as its expected version.
            val updated = item.copy(
                type = nextType,
                referenceId = nextReferenceId,
                description = nextDescription,
                quantity = quantityText,
                unitPrice = unitPriceText,
                totalPrice = totalText,
                version = item.version + 1,
                updatedAt = now
            )
            // A reference id counts as a part only while its type is PART, before and after the
            // edit.
            val oldPartId = item.referenceId.takeIf { item.type.equals("PART", ignoreCase = true) }
            val newPartId = nextReferenceId.takeIf { nextType.equals("PART", ignoreCase = true) }
            // An unparseable stored quantity counts as 0 for the stock difference.
            val oldQuantity = item.quantity.toDoubleOrNull() ?: 0.0
            
            repository.updateRepairOrderItemLocal(updated)
            
            // When the part stays the same, only the difference is applied. Going from 2 to 5
            // reflects 3 more, going from 2 to 1 restores 1, and an unchanged quantity does
            // nothing.
            if (oldPartId != null && newPartId != null && oldPartId == newPartId) {
                val diff = nextQuantity - oldQuantity
                if (diff > 0) repository.reflectLocalRepairPartUsage(oldPartId, diff)
                else if (diff < 0) repository.restoreLocalRepairPartUsage(oldPartId, -diff)
            } else {
                // When the part changes or stops being a part, the full old quantity goes back to
                // the old part, and a new part takes the full new quantity.
                if (oldPartId != null && oldPartId != newPartId) {
                    repository.restoreLocalRepairPartUsage(oldPartId, oldQuantity)
                    if (newPartId != null) repository.reflectLocalRepairPartUsage(newPartId, nextQuantity)
                }
                // Changing a non-part item into a part reflects its full new quantity.
                if (oldPartId == null && newPartId != null) repository.reflectLocalRepairPartUsage(newPartId, nextQuantity)
            }

            // The outer finally refreshes the snapshot on every exit, including the early returns
            // and a rethrow.
            try {
                // Rewrite a pending create or update for this item before queuing a new update.
                try { 
                    repository.rewritePendingRepairOrderItemCreateIfPresent(
                        itemId, repairOrderId, nextType, item.linkedIssueId, nextReferenceId, nextDescription, nextQuantity, nextUnitPrice
                    )?.let { syncId ->
                        syncQueuedMutationBestEffort(syncId)
                        // The labelled return leaves the whole guarded block, so no further update
                        // is queued. The finally still refreshes.
                        return@runExclusiveMutation
                    }

                    repository.rewritePendingRepairOrderItemUpdateIfPresent(
                        itemId, repairOrderId, nextType, item.linkedIssueId, nextReferenceId, nextDescription, nextQuantity, nextUnitPrice
                    )?.let { syncId ->
                        syncQueuedMutationBestEffort(syncId)
                        return@runExclusiveMutation
                    }

                    // Queued only when no pending create or update for this item was rewritten.
                    // The order version is floored at 1.
                    val syncId = repository.enqueueRepairOrderItemUpdate(
                        itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), item.version,
                        nextType, item.linkedIssueId, nextReferenceId, nextDescription,
                        nextQuantity, nextUnitPrice
                    )
                    syncQueuedMutationBestEffort(syncId)
                } catch (error: Throwable) { 
                    // Heal and queue again against the current row version; if that fails too and the
                    // first error was an IllegalStateException, roll back the local change and rethrow.
                    val retry = runCatching {
                        repository.healRepairOrderItemSyncState(repairOrderId)
                        val current = repository.findLocalRepairOrderItem(itemId)
                        // Uses the item version now stored locally, or item.version + 1 (the
                        // bumped local version) if the row is gone, floored at 1.
                        val syncId = repository.enqueueRepairOrderItemUpdate(
                            itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1),
                            (current?.version ?: (item.version + 1)).coerceAtLeast(1),
                            nextType, item.linkedIssueId, nextReferenceId, nextDescription,
                            nextQuantity, nextUnitPrice
                        )
                        syncQueuedMutationBestEffort(syncId)
                    }
                    // A successful retry keeps the local change and the stock adjustments.
                    if (retry.isSuccess) return@runExclusiveMutation
                    // Only an IllegalStateException from the first attempt rolls back. Any other
                    // error leaves the local edit in place, and the method returns normally.
                    if (error is IllegalStateException) {
                        // Writes back the row as it was before the edit, including its old
                        // version.
                        repository.updateRepairOrderItemLocal(item)
                        // Each branch is the inverse of the adjustment made after the local
                        // update. For example, a same-part change from 2 to 5 restores 3.
                        if (oldPartId != null && newPartId != null && oldPartId == newPartId) {
                            val diff = nextQuantity - oldQuantity
                            if (diff > 0) repository.restoreLocalRepairPartUsage(oldPartId, diff)
                            else if (diff < 0) repository.reflectLocalRepairPartUsage(oldPartId, -diff)
                        } else {
                            if (oldPartId != null && oldPartId != newPartId) {
                                if (newPartId != null) repository.restoreLocalRepairPartUsage(newPartId, nextQuantity)
                                repository.reflectLocalRepairPartUsage(oldPartId, oldQuantity)
                            }
                            if (oldPartId == null && newPartId != null) repository.restoreLocalRepairPartUsage(newPartId, nextQuantity)
                        }
                        throw error
                    }
                }
            } finally {
                coordinator.refreshSnapshotNow()
            }
        }
    }

    override suspend fun deleteRepairItem(repairOrderId: String, itemId: String, expectedOrderVersion: Int, expectedItemVersion: Int) {
        // Keyed per item, so repeated delete taps on the same item do not run twice at once.
        runExclusiveMutation<Unit>("repair-item-delete:$itemId") {
            // The sync state is healed before the item is read, so the version used below is
            // current.
            repository.healRepairOrderItemSyncState(repairOrderId)
            val current = repository.findLocalRepairOrderItem(itemId) ?: error("Repair item not found")
            val partId = current.referenceId.takeIf { current.type.equals("PART", ignoreCase = true) }
            val previousQuantity = current.quantity.toDoubleOrNull() ?: 0.0
            // The row is removed and its part stock restored before anything is queued, so the
            // screen updates at once.
            repository.deleteRepairOrderItemLocal(itemId)
            partId?.let { repository.restoreLocalRepairPartUsage(it, previousQuantity) }
            try {
                // If the item's create was still pending, cancelling it leaves nothing to delete
                // on the server, so nothing is queued.
                if (repository.cancelPendingRepairOrderItemCreateIfPresent(itemId)) {
                    coordinator.refreshSnapshotNow()
                    return@runExclusiveMutation
                }
                // If an update is pending for the item, it is replaced by the delete instead of
                // adding another mutation.
                repository.replacePendingRepairOrderItemMutationWithDeleteIfPresent(itemId, repairOrderId)?.let { queuedId ->
                    syncQueuedMutationBestEffort(queuedId)
                    return@runExclusiveMutation
                }
                // Otherwise a new delete is queued against the version read after healing.
                repository.enqueueRepairOrderItemDelete(itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), current.version).let { queuedId -> syncQueuedMutationBestEffort(queuedId) }
            } catch (error: Throwable) {
                // Retry once after healing the sync state; the local item is restored only for state errors.
                val retried = runCatching {
                    repository.healRepairOrderItemSyncState(repairOrderId)
                    repository.enqueueRepairOrderItemDelete(itemId, repairOrderId, expectedOrderVersion.coerceAtLeast(1), current.version).let { queuedId -> syncQueuedMutationBestEffort(queuedId) }
                }
                if (retried.isSuccess) {
                    return@runExclusiveMutation
                }
                if (error is IllegalStateException) {
                    // The row and its stock usage come back only for an IllegalStateException.
                    // Other errors leave the item deleted locally, and the method returns
                    // normally.
                    repository.createRepairOrderItemLocal(current)
                    partId?.let { repository.reflectLocalRepairPartUsage(it, previousQuantity) }
                    throw error
                }
            } finally {
                // Refreshes on every exit path, including the early returns inside the try.
                coordinator.refreshSnapshotNow()
            }
        }
    }

    // Repair order loaders and the reconcile step, which read local data, sync with
    // the workshop, and map entities to UI models.

    override suspend fun loadRepairItems(repairOrderId: String): List<RepairOrderItemUi> {
        // Rows with identical content show once, as dedupeRepairItems decides, and in update
        // order.
        return dedupeRepairItems(repository.listLocalRepairOrderItems(repairOrderId))
            .map { item -> item.toUi() }
    }

    /**
     * Returns null when the order is not stored locally.
     */
    override suspend fun loadRepairVersion(repairOrderId: String): Int? {
        return repository.listLocalRepairOrders().firstOrNull { order -> order.id == repairOrderId }?.version
    }

    // Each sync step may fail on its own; failures are ignored and the local copy is returned.
    override suspend fun reconcileRepairOrder(repairOrderId: String): RepairOrderUi? {
        runCatching { repository.loadRepairOrderTransitions(repairOrderId) }
        runCatching { repository.syncRepairOrderMutationsForRepairNow(repairOrderId) }
        runCatching { repository.syncWorkshopDomain() }
        coordinator.refreshSnapshotNow()
        // Whatever the syncs achieved, the result comes from the local rows and is null when the
        // order is not stored locally.
        return repository.listLocalRepairOrders()
            .firstOrNull { order -> order.id == repairOrderId }
            ?.toUi()
    }


    // Builds the invoice PDF payload by gathering the invoice, repair order, vehicle, customer,
    // items and garage profile, preferring remote data and falling back to local records.
    private suspend fun buildInvoicePdfPayload(invoiceId: String): InvoicePdfPayload {
        // Remote lookup by id or invoice number. A network failure gives null, so the local copy
        // is used.
        val remoteInvoice = runCatching {
            repository.listInvoicesRemote().firstOrNull { it.id == invoiceId || it.invoiceNumber == invoiceId }
        }.getOrNull()
        val invoice = repository.listLocalInvoices().firstOrNull { it.id == invoiceId || it.invoiceNumber == invoiceId }
        // This check makes sure that at least one of the remote and local invoices exists for the
        // rest of the method.
        if (remoteInvoice == null && invoice == null) error("Invoice not found: $invoiceId")
        // The remote invoice wins for the repair order id. The repair order itself is read only
        // from local rows.
        val repairOrderId = remoteInvoice?.repairOrderId ?: invoice?.repairOrderId
        val repairOrder = repairOrderId?.let { id -> repository.listLocalRepairOrders().firstOrNull { it.id == id } }
        // The vehicle id comes from the repair order first, then the remote invoice, then the
        // local invoice. Direct sales have no order, so one of the invoice fields supplies it.
        val vehicleId = repairOrder?.vehicleId ?: remoteInvoice?.vehicleId ?: invoice?.vehicleId
        val vehicle = vehicleId?.let { vid -> repository.listLocalVehicles().firstOrNull { it.id == vid } }
        val customer = vehicle?.customerId?.let { cid -> repository.listLocalCustomers().firstOrNull { it.id == cid } }
        // There is no repair order for a direct sale, so its item list is empty.
        val items = dedupeRepairItems(repairOrderId?.let { repository.listLocalRepairOrderItems(it) } ?: emptyList())
        // A failed garage fetch gives null, and the PDF then uses a fixed default name.
        val garage = runCatching { repository.getGarageProfileRemote() }.getOrNull()

        // The customer name comes from the invoice snapshot, then the remote vehicle, then the
        // remote repair order's vehicle, then the local customer.
        val customerName = remoteInvoice?.customerNameSnapshot
            ?: remoteInvoice?.vehicle?.customer?.name
            ?: remoteInvoice?.repairOrder?.vehicle?.customer?.name
            ?: customer?.name
        // Make and model each use the first source that has them, and blank parts are dropped. For
        // example, make "Ab" with a blank model gives "Ab", and no make or model at all gives
        // "Vehicle".
        val vehicleLabel = listOfNotNull(
            remoteInvoice?.vehicle?.make ?: remoteInvoice?.repairOrder?.vehicle?.make ?: vehicle?.make,
            remoteInvoice?.vehicle?.model ?: remoteInvoice?.repairOrder?.vehicle?.model ?: vehicle?.model
        ).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Vehicle" }
        // Each amount is taken from the remote value, then the local one when the remote is
        // missing or unparseable, then a default. Subtotal defaults to the total instead of 0.
        val total = remoteInvoice?.totalAmount?.toDoubleOrNull() ?: invoice?.totalAmount?.toDoubleOrNull() ?: 0.0
        val paid = remoteInvoice?.paidAmount?.toDoubleOrNull() ?: invoice?.paidAmount?.toDoubleOrNull() ?: 0.0
        val pdfSubtotal = remoteInvoice?.subtotal?.toDoubleOrNull() ?: invoice?.subtotal?.toDoubleOrNull() ?: total
        // Missing discount and tax settings fall back to FIXED, NO_VAT, NONE, a "VAT" name and
        // rates of "0".
        val pdfDiscountType = remoteInvoice?.discountType ?: invoice?.discountType ?: "FIXED"
        val pdfDiscountRate = remoteInvoice?.discountRate ?: invoice?.discountRate ?: "0"
        val pdfDiscountAmount = remoteInvoice?.discountAmount?.toDoubleOrNull()
            ?: invoice?.discountAmount?.toDoubleOrNull() ?: 0.0
        val pdfPricingMode = remoteInvoice?.pricingMode ?: invoice?.pricingMode ?: "NO_VAT"
        val pdfTaxType = remoteInvoice?.taxType ?: invoice?.taxType ?: "NONE"
        val pdfTaxName = remoteInvoice?.taxName ?: invoice?.taxName ?: "VAT"
        val pdfTaxRate = remoteInvoice?.taxRate ?: invoice?.taxRate ?: "0"
        val pdfTaxAmount = remoteInvoice?.taxAmount?.toDoubleOrNull() ?: invoice?.taxAmount?.toDoubleOrNull() ?: 0.0
        val pdfRounding = remoteInvoice?.roundingAdjustment?.toDoubleOrNull()
            ?: invoice?.roundingAdjustment?.toDoubleOrNull() ?: 0.0
        // For a PERCENTAGE discount with rate "10.00", the label is "Discount (10%)". A rate that
        // does not parse is shown as it is.
        val discountLabel = when {
            pdfDiscountType == "PERCENTAGE" -> "Discount (${pdfDiscountRate.toDoubleOrNull()?.let { trimDecimal(it) } ?: pdfDiscountRate}%)"
            else -> "Discount"
        }
        // The first matching case wins. NONE or NO_VAT shows only the name. PERCENTAGE with
        // VAT_INCLUDED and rate "11" gives "VAT (11%, included)". Other percentage modes give "VAT
        // (11%)".
        val taxLabel = when {
            pdfTaxType == "NONE" || pdfPricingMode == "NO_VAT" -> pdfTaxName
            pdfTaxType == "PERCENTAGE" && pdfPricingMode == "VAT_INCLUDED" -> "$pdfTaxName (${trimDecimal(pdfTaxRate.toDoubleOrNull() ?: 0.0)}%, included)"
            pdfTaxType == "PERCENTAGE" -> "$pdfTaxName (${trimDecimal(pdfTaxRate.toDoubleOrNull() ?: 0.0)}%)"
            pdfPricingMode == "VAT_INCLUDED" -> "$pdfTaxName (included)"
            else -> pdfTaxName
        }
        // Server lines are used when present and non-empty. Otherwise local items are used, with
        // unparseable numbers becoming 0.0.
        val lines = remoteInvoice?.lines
            ?.takeIf { it.isNotEmpty() }
            ?.map { line ->
                InvoiceLinePayload(
                    description = line.description,
                    quantity = line.quantity,
                    unitPrice = line.unitPrice,
                    totalPrice = line.totalPrice
                )
            } ?: items.map { item ->
            InvoiceLinePayload(
                description = item.description,
                quantity = item.quantity.toDoubleOrNull() ?: 0.0,
                unitPrice = item.unitPrice.toDoubleOrNull() ?: 0.0,
                totalPrice = item.totalPrice.toDoubleOrNull() ?: 0.0
            )
        }
        // Remote diagnosis issues are used when the remote invoice has them. Otherwise they are
        // parsed from the local repair order JSON.
        val diagnosis = remoteInvoice?.repairOrder?.diagnosisIssues
            ?.map { it.issue }
            ?: parseDiagnosisIssuesJson(repairOrder?.diagnosisIssuesJson).map { it.issue }
        // Issues are trimmed, blank ones dropped, and duplicates removed ignoring case, keeping
        // the first spelling.
        val observations = diagnosis.map { it.trim() }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }

        // When the remote invoice is null, the check near the top makes sure the local invoice
        // exists for its id.
        return InvoicePdfPayload(
            id = remoteInvoice?.id ?: invoice!!.id,
            invoiceNumber = remoteInvoice?.invoiceNumber ?: invoice?.invoiceNumber ?: invoiceId,
            status = remoteInvoice?.status ?: invoice?.status ?: "UNPAID",
            subtotal = pdfSubtotal,
            discountLabel = discountLabel,
            discountAmount = pdfDiscountAmount,
            taxLabel = taxLabel,
            taxAmount = pdfTaxAmount,
            roundingAdjustment = pdfRounding,
            totalAmount = total,
            paidAmount = paid,
            dueAmount = (total - paid).coerceAtLeast(0.0),
            issuedAt = remoteInvoice?.issuedAt ?: remoteInvoice?.createdAt,
            invoiceType = if (!repairOrderId.isNullOrBlank()) "REPAIR" else "DIRECT_SALE",
            garage = InvoiceGaragePayload(
                name = garage?.name ?: "BelteRix",
                legalName = garage?.legalName,
                address = garage?.address,
                phone = garage?.phone,
                taxId = garage?.taxId,
                invoiceNote = garage?.invoiceNote
            ),
            vehicle = InvoiceVehiclePayload(
                customerName = customerName,
                vehicleLabel = vehicleLabel,
                plateNumber = remoteInvoice?.vehicle?.plateNumber ?: remoteInvoice?.repairOrder?.vehicle?.plateNumber ?: vehicle?.plateNumber,
                complaint = remoteInvoice?.repairOrder?.complaint ?: repairOrder?.complaint,
                issues = observations
            ),
            items = lines
        )
    }


    /**
     * Downloads the server-rendered PDF into the cache directory. An empty body throws.
     */
    private suspend fun downloadServerInvoicePdf(invoiceId: String, context: Context): File {
        val pdfBytes = repository.downloadInvoicePdf(invoiceId)
        if (pdfBytes.isEmpty()) throw IllegalStateException("Invoice PDF is empty")
        // Characters outside letters, digits, dot, underscore and hyphen become "_", so "INV/7/01"
        // becomes "INV_7_01". The name depends only on the id, so a later download overwrites the
        // same file.
        val safeId = invoiceId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val outputFile = File(context.cacheDir, "invoice_server_$safeId.pdf")
        outputFile.writeBytes(pdfBytes)
        return outputFile
    }

    // Prefer the server-rendered PDF; fall back to generating one locally.
    override suspend fun prepareInvoicePdf(invoiceId: String, context: Context): File {
        // Any download failure, including an empty body, leads to local generation.
        runCatching { downloadServerInvoicePdf(invoiceId, context) }.getOrNull()?.let { return it }
        val payload = buildInvoicePdfPayload(invoiceId)
        return invoicePdfGenerator.generate(context, payload)
    }

    override suspend fun exportInvoicePdf(invoiceId: String, context: Context): File {
        // The payload is built before the download because sharing the server file still needs it.
        // A missing invoice therefore throws before any download is tried.
        val payload = buildInvoicePdfPayload(invoiceId)
        runCatching { downloadServerInvoicePdf(invoiceId, context) }.getOrNull()?.let { downloaded ->
            invoicePdfGenerator.share(context, downloaded, payload)
            return downloaded
        }
        // When the server PDF is unavailable, the PDF is generated locally from the same payload
        // and shared.
        return invoicePdfGenerator.generateAndShare(context, payload)
    }

    override suspend fun exportRepairsCsv(context: Context): File {
        // Both CSV exports come from the repository and are shared under fixed file names, so each
        // export reuses its name.
        val csvBytes = repository.exportRepairsCsv()
        return csvShareExporter.exportAndShare(context, "repairs.csv", csvBytes)
    }

    override suspend fun exportPaymentsCsv(context: Context): File {
        val csvBytes = repository.exportPaymentsCsv()
        return csvShareExporter.exportAndShare(context, "payments.csv", csvBytes)
    }

    override suspend fun exportBundleJson(context: Context): File {
        // The JSON bundle is shared under one fixed file name as well.
        val jsonBytes = repository.exportBundleJson()
        return jsonShareExporter.exportAndShare(context, "belterix-export.json", jsonBytes)
    }

    override fun logout() {
        coordinator.logout()
    }
}
