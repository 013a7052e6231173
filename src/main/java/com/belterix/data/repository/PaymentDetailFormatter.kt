/*
 * Renders a payment sync record as one colon-separated line of invoice id, sync status and error
 * code.
 */
package com.belterix.data.repository

import com.belterix.data.local.PaymentSyncEntity

internal val PaymentDetailFormatter: (PaymentSyncEntity) -> CharSequence = { record ->
    "payment:${record.invoiceId}:${record.syncStatus}:${record.lastErrorCode}"
}
