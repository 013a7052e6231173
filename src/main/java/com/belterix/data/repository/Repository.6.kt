package com.belterix.data.repository

import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.DashboardSummaryPagination
import com.belterix.feature.dashboard.OwnerDashboardUi
import com.belterix.feature.dashboard.OwnerMechanicRowUi
import com.belterix.feature.dashboard.OwnerMonthlyRevenueUi
import com.belterix.feature.dashboard.OwnerOutstandingAgingUi
import com.belterix.feature.dashboard.OwnerPaymentMethodUi
import com.belterix.feature.dashboard.OwnerProfitRowUi
import com.belterix.feature.dashboard.OwnerTopCustomerUi
import com.belterix.feature.dashboard.ReportInvoiceUi
import com.belterix.feature.dashboard.ReportSummaryUi
import com.squareup.moshi.JsonAdapter

class Repository(
    private val api: BelteRixApi,
    private val reminderPayloadAdapter: JsonAdapter<GenericReminderPayload>
) {

    companion object

    suspend fun deleteReminder(vehicleId: String, reminderId: String) {
        // Only exceptions thrown by the call reach onFailure. A non-2xx response is handled in
        // onSuccess and is never queued.
        val result = runCatching { api.deleteReminder(vehicleId, reminderId) }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                // This throw happens after runCatching, so onFailure never sees it and the delete
                // is not queued for replay.
                throw IllegalStateException(parsed.message ?: "Unable to delete reminder")
            }
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                // Errors that offline sync cannot replay reach the caller unchanged.
                throw throwable
            }
            // Queue the delete so it is replayed once the device is back online
            enqueueGenericMutation(
                entityType = "REMINDER",
                entityId = reminderId,
                operation = "DELETE",
                payload = reminderPayloadAdapter.toJson(
                    GenericReminderPayload(vehicleId, "", "", "", null, null, reminderId)
                )
            )
        }
    }

    /**
     * Returns null on a non-2xx status or an empty body instead of throwing.
     */
    suspend fun getOwnerDashboard(): OwnerDashboardUi? {
        val resp = api.getOwnerDashboard()
        if (!resp.isSuccessful) return null
        val d = resp.body() ?: return null

        return OwnerDashboardUi(
            d.monthlyRevenue.map {
                // Amounts arrive as strings. A value that does not parse, such as "" or "n/a",
                // becomes 0.0 instead of failing the whole dashboard.
                OwnerMonthlyRevenueUi(it.month, it.totalPaid.toDoubleOrNull() ?: 0.0)
            },
            OwnerOutstandingAgingUi(
                d.outstandingAging.`0_7`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`8_30`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`31_60`.toDoubleOrNull() ?: 0.0,
                d.outstandingAging.`60_plus`.toDoubleOrNull() ?: 0.0
            ),
            d.paymentMethods.map {
                OwnerPaymentMethodUi(it.method, it.total.toDoubleOrNull() ?: 0.0)
            },
            d.topCustomers.map {
                OwnerTopCustomerUi(it.name, it.totalPaid.toDoubleOrNull() ?: 0.0)
            },
            d.mechanicLeaderboard.map {
                OwnerMechanicRowUi(it.name, it.completedCount)
            },
            d.repairProfitability.map {
                OwnerProfitRowUi(it.plateNumber, it.invoiceNumber, it.profit.toDoubleOrNull() ?: 0.0)
            }
        )
    }

    suspend fun getDashboardSummary(fromDate: String, toDate: String, page: Int = 1, limit: Int = 50): ReportSummaryUi {
        var resp = api.getDashboardSummary(fromDate, toDate, page, limit)
        if (!resp.isSuccessful) {
            val parsed = parseApiError(resp)
            // Older servers reject the page parameter; retry with the legacy endpoint
            val looksLikeLegacyClient = resp.code() == 400 && parsed.message?.contains("property page should not exist", ignoreCase = true) == true
            // Retried at most once, and only for a 400 whose message names the page parameter. The
            // legacy call sends no page.
            if (looksLikeLegacyClient) {
                resp = api.getDashboardSummaryLegacy(fromDate, toDate, limit)
            }
        }
        // Checked again so that a failed legacy retry, or any other error, surfaces with the
        // server's message.
        if (!resp.isSuccessful) {
            val parsed = parseApiError(resp)
            throw IllegalStateException(parsed.message ?: "Report unavailable (${resp.code()})")
        }
        val d = resp.body() ?: throw IllegalStateException("Report unavailable")
        // Without server pagination the result counts as one page. For example, 12 invoices with
        // limit 50 gives page 1, limit 50, total 12.
        val pag = d.pagination ?: DashboardSummaryPagination(1, limit, d.invoices.size)

        return ReportSummaryUi(
            d.range.fromDate,
            d.range.toDate,
            d.jobsFinished,
            d.totalBilled,
            pag.page,
            pag.limit,
            pag.total,
            d.invoices.map { inv ->
                ReportInvoiceUi(
                    inv.invoiceId,
                    inv.invoiceNumber,
                    inv.plateNumber,
                    inv.amount
                )
            }
        )
    }

    suspend fun exportRepairsCsv(): ByteArray {
        val resp = api.exportRepairsCsv()
        if (!resp.isSuccessful) throw IllegalStateException("Export repairs failed (${resp.code()})")
        // A success with no body yields an empty array, not an error. bytes() reads the whole
        // export into memory.
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }

    suspend fun exportPaymentsCsv(): ByteArray {
        val resp = api.exportPaymentsCsv()
        if (!resp.isSuccessful) throw IllegalStateException("Export payments failed (${resp.code()})")
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }

    suspend fun exportBundleJson(): ByteArray {
        val resp = api.exportBundleJson()
        if (!resp.isSuccessful) throw IllegalStateException("Export bundle failed (${resp.code()})")
        val body = resp.body() ?: return ByteArray(0)
        return body.bytes()
    }
}
