/*
 * Records a payment through createPayment with the method fixed to "CASH".
 */
package com.belterix.feature.dashboard

internal suspend fun DashboardActions.createCashPayment(
    invoiceId: String,
    amount: Double,
    nextFollowUpDays: Int,
    receiptRecipient: String
) {
    createPayment(
        invoiceId,
        amount,
        "CASH",
        nextFollowUpDays,
        receiptRecipient
    )
}
