/*
 * Groups reminder fields as nullable strings that default to null, so a caller can build an
 * instance with no arguments.
 */
package com.belterix.data.repository

internal data class GenericReminderPayload(
    val vehicleId: String? = null,
    val customerId: String? = null,
    val reminderDate: String? = null,
    val type: String? = null,
    val channel: String? = null,
    val notes: String? = null,
    val reminderId: String? = null,
)
