/*
 * Counts conflicts and pending items in four groups: generic, invoice, payment and repair order.
 */
package com.belterix.data.repository

data class ConflictSummary(
    val genericConflicts: Int,
    val invoiceConflicts: Int,
    val paymentConflicts: Int,
    val repairOrderConflicts: Int,
    val genericPending: Int,
    val invoicePending: Int,
    val paymentPending: Int,
    val repairOrderPending: Int
)
