/*
 * Holds one payment's invoice and date labels, its method, and the paid and remaining due amounts
 * as Double.
 */
package com.belterix.feature.repair

internal data class PaymentSuccessSummaryUi(
    val invoiceLabel: String,
    val amount: Double,
    val method: String,
    val transactionDateLabel: String,
    val remainingDueAmount: Double
)
