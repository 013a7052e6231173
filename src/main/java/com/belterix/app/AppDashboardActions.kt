package com.belterix.app

import com.belterix.core.export.CsvShareExporter
import com.belterix.core.export.JsonShareExporter
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.remote.GarageProfileResponse
import com.belterix.data.remote.UpdateGarageProfileRequest
import com.belterix.data.repository.Repository
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.dashboard.GarageProfileUi
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
    private val processVoiceCommandUseCase: ProcessVoiceCommandUseCase,
    private val invoicePdfGenerator: InvoicePdfGenerator,
    private val csvShareExporter: CsvShareExporter = CsvShareExporter(),
    private val jsonShareExporter: JsonShareExporter = JsonShareExporter(),
) : DashboardActions {
    // Keys of mutations currently in progress; a key can only run once at a time.
    private val activeMutationKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshNow calls
     * still launch.
     */
    private val backgroundSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun <T> runExclusiveMutation(
        key: String,
        block: suspend () -> T,
    ): T {
        // A second call with the same key fails at once with IllegalStateException instead of
        // waiting for the first call to finish.
        if (!activeMutationKeys.add(key)) {
            error("Please wait. Previous action is still saving.")
        }
        return try {
            block()
        } finally {
            // Runs even when the block throws, so a failed mutation never leaves its key locked.
            activeMutationKeys.remove(key)
        }
    }

    /**
     * Returns the fallback when no local repair order has this id.
     */
    private suspend fun latestRepairVersion(
        repairOrderId: String,
        fallback: Int,
    ): Int = repository.listLocalRepairOrders().firstOrNull { entity ->
        entity.id == repairOrderId
    }?.version ?: fallback

    private fun trimDecimal(value: Double): String =
        if (value == value.toLong().toDouble()) {
            value.toLong().toString()
        } else {
            // Locale.US keeps the decimal separator a '.', which the trimEnd calls rely on. For
            // example, 2.5 becomes "2.50" and then "2.5", while 3.0 takes the branch above and
            // becomes "3".
            String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
        }

    private suspend fun latestRepairItemVersion(
        itemId: String,
        fallback: Int,
    ): Int = repository.findLocalRepairOrderItem(itemId)?.version ?: fallback

    private suspend fun latestInvoiceVersion(
        invoiceId: String,
        fallback: Int,
    ): Int = repository.listLocalInvoices().firstOrNull { entity ->
        entity.id == invoiceId
    }?.version ?: fallback

    private fun dedupeRepairItems(
        items: List<RepairOrderItemEntity>,
    ): List<RepairOrderItemEntity> {
        val seen = LinkedHashSet<String>()
        // Sorting newest-first lets the filter keep the most recently updated copy of each
        // duplicate. The surviving items are then put back in creation order.
        return items
            .sortedWith(
                compareByDescending<RepairOrderItemEntity> { it.updatedAt }
                    .thenByDescending { it.createdAt },
            )
            .filter { item ->
                val normalizedDescription = item.description.trim().lowercase(Locale.ROOT)
                // Items count as duplicates when they match on order, type, reference,
                // description, quantity and prices. Case and surrounding spaces are ignored for
                // type and description, and only spaces are ignored for the rest.
                val signature = listOf(
                    item.repairOrderId,
                    item.type.trim().uppercase(Locale.ROOT),
                    item.referenceId?.trim().orEmpty(),
                    normalizedDescription,
                    item.quantity.trim(),
                    item.unitPrice.trim(),
                    item.totalPrice.trim(),
                ).joinToString("|")
                seen.add(signature)
            }
            .sortedBy { it.createdAt }
    }

    override fun setAppLanguage(language: AppLanguage) {
        coordinator.setAppLanguage(language)
    }

    override fun setAppearanceMode(themeMode: ThemeMode) {
        coordinator.setThemeMode(themeMode)
    }

    override fun refreshNow() {
        // Returns immediately, and any refresh failure stays inside this scope.
        backgroundSyncScope.launch {
            coordinator.refreshNow()
        }
    }

    override suspend fun updateGarageProfile(
        name: String,
        legalName: String?,
        address: String?,
        phone: String?,
        secondaryPhone: String?,
        logoUrl: String?,
        taxId: String?,
        invoiceNote: String?,
    ): GarageProfileUi {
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
        // Reached only if the remote update succeeded, because a thrown error skips the snapshot
        // refresh.
        coordinator.refreshSnapshotNow()
        return response.toGarageProfileUi()
    }

    /**
     * Null, empty and whitespace-only values all become null.
     */
    private fun String?.cleanOptional(): String? = this?.trim()?.takeIf(String::isNotBlank)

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
}
