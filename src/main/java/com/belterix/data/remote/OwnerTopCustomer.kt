/*
 * Describes one customer's invoiced, paid and outstanding sums as strings; phone may be null.
 */
package com.belterix.data.remote

data class OwnerTopCustomer(
    val customerId: String,
    val name: String,
    val phone: String?,
    val totalInvoiced: String,
    val totalPaid: String,
    val outstanding: String
)
