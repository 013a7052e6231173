package com.belterix.feature.dashboard

import com.belterix.feature.repair.ReminderUi as RepairReminderUi

/** Loads repair reminders and maps them to the repair feature's model. */
internal class LoadRemindersAction(
    private val actions: DashboardActions,
) : suspend (String) -> List<RepairReminderUi> {
    /**
     * Order is kept; fields pass positionally, so they must match RepairReminderUi's constructor
     * parameter order.
     */
    override suspend fun invoke(vehicleId: String): List<RepairReminderUi> =
        actions
            .loadReminders(vehicleId)
            .map { RepairReminderUi(it.id, it.reminderDate, it.type, it.status, it.channel) }
}
