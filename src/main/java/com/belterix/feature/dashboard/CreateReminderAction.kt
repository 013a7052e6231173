package com.belterix.feature.dashboard

/** Creates a reminder; the sixth argument, the reason, is saved as its notes. */
internal class CreateReminderAction(
    private val actions: DashboardActions,
) : suspend (String, String, String, String, String, String) -> Unit {
    /**
     * All six parameters are Strings, so callers must keep this order: ids, date, type, channel.
     */
    override suspend fun invoke(
        vehicleId: String,
        customerId: String,
        reminderDate: String,
        type: String,
        channel: String,
        reasonCode: String,
    ) {
        actions.createReminder(vehicleId, customerId, reminderDate, type, channel, reasonCode)
    }
}
