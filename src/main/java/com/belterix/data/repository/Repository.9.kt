package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderDao
import com.belterix.data.remote.BelteRixApi

class Repository(
    private val api: BelteRixApi,
    private val repairOrderDao: RepairOrderDao,
    private val invoiceDao: InvoiceDao,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
) {
    companion object

    // Pulls the server's invoices for invoiced, delivered or closed repair orders and stores them,
    // resolving any pending invoice and payment sync entries for them.
    private suspend fun healRepairInvoicesFromServer() {
        // Status matching ignores case.
        val repairIds = repairOrderDao.list()
            .filter { it.status.uppercase() in setOf("INVOICED", "DELIVERED", "CLOSED") }
            .map { it.id }
            .toSet()
        // With no eligible orders, the server is never called.
        if (repairIds.isEmpty()) return

        // A thrown call or an unsuccessful response ends the pass quietly, leaving local invoices
        // and sync entries unchanged.
        val response = runCatching { api.listInvoices() }.getOrNull() ?: return
        if (!response.isSuccessful) return

        // Every row written in this pass shares one timestamp.
        val now = System.currentTimeMillis()
        response.body().orEmpty()
            .filter { it.repairOrderId in repairIds }
            .forEach { invoice ->
                invoiceDao.upsert(invoiceEntityFromResponse(invoice, syncedAt = now))
                // Pending sync entries are resolved only after the server copy has been stored.
                invoiceSyncDao.resolveActiveForInvoice(invoice.id, now)
                paymentSyncDao.resolveActiveForInvoice(invoice.id, now)
            }
    }
}
