/*
 * Declares the operations the dashboard screens can ask for. These cover refreshing data, vehicle
 * intake, direct sales, stock, reminders, reports, repair orders and their items, estimates, time
 * logs, invoices, payments, user roles, voice commands and file exports. Only refreshNow,
 * setAppLanguage, setAppearanceMode and logout are plain calls; the rest suspend and return UI
 * models, Files or nothing. Many writes on repair orders, items, invoices and vehicles take an
 * expected version, which callers must read first, for example from loadRepairVersion or a loaded
 * model, and pass in.
 */
package com.belterix.feature.dashboard

import android.content.Context
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.feature.repair.DiagnosisIssueUi
import com.belterix.feature.repair.FastIntakeResult
import com.belterix.feature.repair.MechanicOptionUi
import com.belterix.feature.repair.PresetSuggestionGroupUi
import com.belterix.feature.repair.RepairOrderItemUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.RepairTransitionUi
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode
import java.io.File
import java.io.IOException

interface DashboardActions {
    /**
     * Can be called without a coroutine, unlike the suspend refresh calls below it.
     */
    fun refreshNow()
    suspend fun refreshServer()
    suspend fun refreshSnapshot()
    suspend fun refreshRepairs()
    suspend fun refreshInventory()
    /**
     * Takes owner and vehicle fields as raw strings plus a complaint. registerVehicle instead
     * drops the complaint and adds a nullable year and a vin.
     */
    suspend fun createFastIntake(plateNumber: String, ownerName: String, ownerPhone: String, make: String, model: String, complaint: String): FastIntakeResult
    suspend fun registerVehicle(plateNumber: String, ownerName: String, ownerPhone: String, make: String, model: String, year: Int?, vin: String): FastIntakeResult
    suspend fun searchExistingVehicles(query: String): List<ExistingVehicleMatchUi>
    /**
     * Needs the vehicle version the caller last saw plus the customer id. plateNumber defaults to
     * null when omitted.
     */
    suspend fun enrichVehicleProfile(vehicleId: String, expectedVehicleVersion: Int, customerId: String, ownerName: String, ownerPhone: String, make: String, model: String, year: Int?, vin: String, plateNumber: String? = null)
    /**
     * The result is nullable, so callers must handle the case where no order comes back.
     */
    suspend fun reconcileRepairOrder(repairOrderId: String): RepairOrderUi?
    suspend fun createDirectSale(vehicleId: String, items: List<DirectSaleLineUi>): DirectSaleInvoiceUi?
    suspend fun searchDirectSaleVehicles(query: String): List<DirectSaleVehicleUi>
    /**
     * Builds a vehicle from a plate alone. A null result leaves the sale with no vehicle, so
     * callers must check it.
     */
    suspend fun quickCreateDirectSaleVehicle(plateNumber: String): DirectSaleVehicleUi?
    suspend fun createPart(name: String, sku: String, unitCost: Double, unitPrice: Double, minimumStock: Int, initialStock: Int): String
    /**
     * Takes the stock level to end at, not a change. purchaseStock and returnStock take a quantity
     * instead.
     */
    suspend fun adjustStock(partId: String, targetStock: Int, reason: String): String
    suspend fun purchaseStock(partId: String, quantity: Int, unitCost: Double): String
    /**
     * unitCost and referenceId may be null, while returnSource and reason are required.
     */
    suspend fun returnStock(partId: String, quantity: Int, unitCost: Double?, returnSource: String, referenceId: String?, reason: String): String
    /**
     * notes defaults to null and customerId may be null; reminderDate is passed as a String.
     */
    suspend fun createReminder(vehicleId: String, customerId: String?, reminderDate: String, type: String, channel: String, notes: String? = null)
    suspend fun deleteReminder(vehicleId: String, reminderId: String)
    /**
     * Each export needs a Context and returns a File. Each declares IOException so Java callers
     * must handle it.
     */
    @Throws(IOException::class)
    suspend fun exportPaymentsCsv(context: android.content.Context): File
    @Throws(IOException::class)
    suspend fun exportRepairsCsv(context: android.content.Context): File
    @Throws(IOException::class)
    suspend fun exportBundleJson(context: android.content.Context): File
    /**
     * Reminders are keyed by vehicle, matching createReminder and deleteReminder.
     */
    suspend fun loadReminders(vehicleId: String): List<ReminderUi>
    fun setAppLanguage(language: AppLanguage)
    fun setAppearanceMode(themeMode: ThemeMode)
    suspend fun loadAssignableMechanics(): List<MechanicOptionUi>
    suspend fun loadOwnerDashboard(): OwnerDashboardUi
    /**
     * Dates are Strings; page defaults to 1 and limit to 50.
     */
    suspend fun loadReportSummary(fromDate: String, toDate: String, page: Int = 1, limit: Int = 50): ReportSummaryUi
    suspend fun updateGarageProfile(name: String, legalName: String, address: String, phone: String, secondaryPhone: String, logoUrl: String?, taxId: String, invoiceNote: String): GarageProfileUi
    suspend fun loadVoiceLogsPage(status: String, riskLevel: String, cursor: String?): VoiceLogsPage
    /**
     * Returns nothing, unlike loadVoiceLogsPage, so no page is handed back to the caller.
     */
    suspend fun loadMoreVoiceLogs()
    suspend fun createRepairOrder(vehicleId: String, complaint: String)
    suspend fun updateRepairIssue(repairOrderId: String, expectedVersion: Int, complaint: String, diagnosisIssues: List<DiagnosisIssueUi>)
    suspend fun assignRepairMechanic(repairOrderId: String, expectedVersion: Int, mechanicUserId: String)
    suspend fun createRepairItem(repairOrderId: String, expectedVersion: Int, type: String, linkedIssueId: String?, referenceId: String, description: String, quantity: Double, unitPrice: Double)
    /**
     * toStatus is a plain String and reason is optional.
     */
    suspend fun transitionRepairStatus(repairOrderId: String, toStatus: String, expectedVersion: Int, reason: String?)
    suspend fun requestEstimate(repairOrderId: String, expectedVersion: Int, notes: String?)
    suspend fun approveEstimate(repairOrderId: String, expectedVersion: Int, reason: String?)
    /**
     * Here reason is required, while approveEstimate accepts null.
     */
    suspend fun rejectEstimate(repairOrderId: String, expectedVersion: Int, reason: String)
    suspend fun loadEstimate(repairOrderId: String): EstimateUi?
    suspend fun loadRepairTransitions(repairOrderId: String): List<RepairTransitionUi>
    /**
     * May return null, but the version-taking calls need an Int, so callers must handle the null
     * first.
     */
    suspend fun loadRepairVersion(repairOrderId: String): Int?
    suspend fun loadRepairItems(repairOrderId: String): List<RepairOrderItemUi>
    /**
     * Takes both an order version and an item version. quantity and unitPrice may be null here,
     * unlike in createRepairItem.
     */
    suspend fun updateRepairItem(repairOrderId: String, itemId: String, expectedOrderVersion: Int, expectedItemVersion: Int, type: String, referenceId: String, description: String, quantity: Double?, unitPrice: Double?)
    suspend fun deleteRepairItem(repairOrderId: String, itemId: String, expectedOrderVersion: Int, expectedItemVersion: Int)
    /**
     * odometer and bodyCondition may be null, but color and others must be given.
     */
    suspend fun saveCheckInHistory(repairOrderId: String, expectedVersion: Int, odometer: Int?, bodyCondition: String?, color: String, others: String)
    /**
     * Starting a log names the mechanic; stopping and deleting it name only the log id.
     */
    suspend fun startTimeLog(repairOrderId: String, mechanicId: String)
    suspend fun stopTimeLog(repairOrderId: String, logId: String)
    suspend fun deleteTimeLog(repairOrderId: String, logId: String)
    suspend fun loadTimeLogs(repairOrderId: String): List<TimeLogUi>
    /**
     * make and model are optional filters; loadStartJobPresets takes the same arguments.
     */
    suspend fun loadIssuePresets(query: String, make: String?, model: String?): List<PresetSuggestionGroupUi>
    suspend fun loadStartJobPresets(query: String, make: String?, model: String?): List<PresetSuggestionGroupUi>
    /**
     * Takes only the repair order id; the invoice calls after it work on the invoice id and its
     * version.
     */
    suspend fun createInvoice(repairOrderId: String)
    suspend fun finalizeInvoice(invoiceId: String, expectedVersion: Int)
    /**
     * referenceNumber defaults to null.
     */
    suspend fun createPayment(invoiceId: String, amount: Double, method: String, expectedVersion: Int, referenceNumber: String? = null)
    /**
     * Waiving requires a reason, while voidInvoice accepts null.
     */
    suspend fun waiveInvoice(invoiceId: String, amount: Double, expectedVersion: Int, reason: String)
    suspend fun voidInvoice(invoiceId: String, expectedVersion: Int, reason: String?)
    suspend fun prepareInvoicePdf(invoiceId: String, context: android.content.Context): File
    suspend fun exportInvoicePdf(invoiceId: String, context: android.content.Context): File
    suspend fun assignUserRole(userId: String, roleId: String)
    suspend fun revokeUserRole(userId: String, roleId: String)
    suspend fun setUserActive(userId: String, isActive: Boolean)
    suspend fun voiceInitial(transcript: String, reason: String): VoiceCommandResult
    /**
     * Adds a token and a pin to the transcript and reason that voiceInitial takes.
     */
    suspend fun voiceConfirm(transcript: String, token: String, reason: String, pin: String): VoiceCommandResult
    fun logout()
}
