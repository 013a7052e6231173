/*
 * Room row for one invoice payment, keyed by id and tied to invoiceId.
 */
package com.belterix.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "invoice_payments")
data class PaymentEntity(
    @PrimaryKey val id: String,
    val invoiceId: String,
    val clientMutationId: String?,
    val createdAt: Long,
)
