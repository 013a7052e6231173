package com.belterix.feature.dashboard

// The last createPayment argument keeps its default value.
internal suspend fun DashboardActions.createPaymentWithDefaults(
    invoiceId: String,
    amount: Double,
    paymentMethod: String,
    nextFollowUpDays: Int
) {
    // Matches the four-argument callback the vehicle profile screen receives.
    createPayment(
        invoiceId,
        amount,
        paymentMethod,
        nextFollowUpDays
    )
}
