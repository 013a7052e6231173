/*
 * Holds a reminder's id, date, type, status and channel, each as a non-null string.
 */
package com.belterix.data.remote

data class ReminderResponse(
    val id: String,
    val reminderDate: String,
    val type: String,
    val status: String,
    val channel: String
)
