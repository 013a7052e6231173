/*
 * Pairs a customer name with the total that customer has paid.
 */
package com.belterix.feature.dashboard

data class OwnerTopCustomerUi(val name: String, val totalPaid: Double)
