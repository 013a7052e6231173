/*
 * Holds one reminder's display fields, all kept as plain strings.
 */
package com.belterix.feature.dashboard

data class ReminderUi(
    val id: String,
    val reminderDate: String,
    val type: String,
    val status: String,
    val channel: String,
)
