/*
 * Describes a customer reminder; channel and notes default to null if omitted.
 */
package com.belterix.data.remote

data class CreateReminderRequest(
    val customerId: String,
    val reminderDate: String,
    val type: String,
    val channel: String? = null,
    val notes: String? = null
)
