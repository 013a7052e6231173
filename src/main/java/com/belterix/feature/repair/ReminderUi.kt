/*
 * Immutable UI model of one reminder; every field is a plain string.
 */
package com.belterix.feature.repair

data class ReminderUi(
    val id: String,
    val reminderDate: String,
    val type: String,
    val status: String,
    val channel: String
)
