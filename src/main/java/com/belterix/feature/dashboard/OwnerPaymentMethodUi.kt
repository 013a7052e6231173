/*
 * Pairs a payment method name with the total recorded for it.
 */
package com.belterix.feature.dashboard

data class OwnerPaymentMethodUi(val method: String, val total: Double)
