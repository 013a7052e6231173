/*
 * Renders an invoice sync record as one colon-separated line of operation, invoice id, status and
 * error code.
 */
package com.belterix.data.repository

import com.belterix.data.local.InvoiceSyncEntity

internal val InvoiceDetailFormatter: (InvoiceSyncEntity) -> CharSequence = { record ->
    "invoice:${record.operation}:${record.invoiceId}:${record.syncStatus}:${record.lastErrorCode}"
}
