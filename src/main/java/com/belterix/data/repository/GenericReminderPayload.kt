package com.belterix.data.repository

/**
 * File-private; dates, type and channel are plain nullable strings with no parsing here.
 */
private data class GenericReminderPayload(
    val vehicleId: String?,
    val customerId: String?,
    val reminderDate: String?,
    val type: String?,
    val channel: String?,
    val notes: String?,
    val reminderId: String?,
)
