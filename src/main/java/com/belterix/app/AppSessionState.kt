/*
 * Holds one immutable snapshot of the app's session: sign-in flag, language and theme, workshop
 * and workflow settings, role and permission strings, conflict and pending counts per record kind,
 * loaded local and remote records, voice log paging fields and the garage profile. Being a data
 * class, it is changed through copy(), which yields a new instance, and two snapshots with equal
 * fields compare equal.
 */
package com.belterix.app

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.PartEntity
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.GarageProfileResponse
import com.belterix.data.remote.RbacRoleResponse
import com.belterix.data.remote.RbacUserResponse
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.feature.repair.WorkflowMode
import com.belterix.feature.repair.WorkshopType
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode

/**
 * Only isAuthenticated lacks a default, so AppSessionState(false) yields a blank state with all
 * counts at zero, all lists empty, a null role, profile and voiceLogsNextBefore, and
 * voiceLogsHasMore false.
 */
data class AppSessionState(
    val isAuthenticated: Boolean,
    val appLanguage: AppLanguage = AppLanguage.EN,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val userRole: String? = null,
    val workshopType: WorkshopType = WorkshopType.AUTO,
    val workflowMode: WorkflowMode = WorkflowMode.SIMPLE,
    val userPermissions: List<String> = emptyList(),
    val invoiceConflictCount: Int = 0,
    val paymentConflictCount: Int = 0,
    val repairOrderConflictCount: Int = 0,
    val genericConflictCount: Int = 0,
    val invoicePendingCount: Int = 0,
    val paymentPendingCount: Int = 0,
    val repairOrderPendingCount: Int = 0,
    val genericPendingCount: Int = 0,
    val parts: List<PartEntity> = emptyList(),
    val inventoryTransactions: List<InventoryTransactionEntity> = emptyList(),
    val customers: List<CustomerEntity> = emptyList(),
    val users: List<RbacUserResponse> = emptyList(),
    val roles: List<RbacRoleResponse> = emptyList(),
    val vehicles: List<VehicleEntity> = emptyList(),
    val repairOrders: List<RepairOrderEntity> = emptyList(),
    val invoices: List<InvoiceEntity> = emptyList(),
    val voiceLogs: List<VoiceLogSummary> = emptyList(),
    val voiceLogsNextBefore: String? = null,
    val voiceLogsHasMore: Boolean = false,
    val garageProfile: GarageProfileResponse? = null
)
