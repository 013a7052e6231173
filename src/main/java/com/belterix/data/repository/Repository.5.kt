package com.belterix.data.repository

import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateReminderRequest
import com.belterix.data.remote.ReminderResponse
import com.belterix.data.remote.TimeLogStartRequest
import com.belterix.data.remote.TimeLogStopRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.UUID

// Time log and reminder operations call the API and fall back to the offline
// mutation queue when the call fails with a syncable error.
class Repository(
    private val api: BelteRixApi,
    private val moshi: Moshi,
) {
    companion object {
        private const val MUTATION_TIME_LOG = "TIME_LOG"
        private const val MUTATION_REMINDER = "REMINDER"
        private const val OP_START = "START"
        private const val OP_STOP = "STOP"
        private const val OP_DELETE = "DELETE"
        private const val OP_CREATE = "CREATE"
    }

    /**
     * Adapters are built once per repository and reused for every queued payload.
     */
    private val reminderPayloadAdapter: JsonAdapter<GenericReminderPayload> =
        moshi.adapter(GenericReminderPayload::class.java)
    private val timeLogPayloadAdapter: JsonAdapter<GenericTimeLogPayload> =
        moshi.adapter(GenericTimeLogPayload::class.java)

    suspend fun startTimeLog(
        repairOrderId: String,
        mechanicId: String,
    ) {
        val result =
            runCatching {
                api.startTimeLog(repairOrderId, TimeLogStartRequest(mechanicId))
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            // A response that arrived but failed is thrown, never queued; only an exception from
            // the call can reach the offline queue.
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                // Falls back to a fixed message when the parsed error carries none.
                throw IllegalStateException(parsed.message ?: "Unable to start time log")
            }
            return
        }
        // Only failures of the call itself are queued for later sync.
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        // Mechanic id is kept and log id left null, since a start has no log to refer to yet.
        val payload = GenericTimeLogPayload(repairOrderId, mechanicId, null)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = UUID.randomUUID().toString(),
            operation = OP_START,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun stopTimeLog(
        repairOrderId: String,
        logId: String,
    ) {
        val result =
            runCatching {
                api.stopTimeLog(repairOrderId, TimeLogStopRequest(logId))
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to stop time log")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        // Stop needs only the log id; mechanic id is left null.
        val payload = GenericTimeLogPayload(repairOrderId, null, logId)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = logId,
            operation = OP_STOP,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun deleteTimeLog(
        repairOrderId: String,
        logId: String,
    ) {
        val result = runCatching { api.deleteTimeLog(repairOrderId, logId) }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to delete time log")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        val payload = GenericTimeLogPayload(repairOrderId, null, logId)
        enqueueGenericMutation(
            entityType = MUTATION_TIME_LOG,
            entityId = logId,
            operation = OP_DELETE,
            payload = timeLogPayloadAdapter.toJson(payload),
        )
    }

    suspend fun listReminders(vehicleId: String): List<ReminderResponse> {
        // Unlike the mutations, a failing call is neither caught nor queued, so the exception
        // reaches the caller.
        val response = api.listReminders(vehicleId)
        return if (response.isSuccessful) {
            // A null body yields an empty list.
            response.body().orEmpty()
        } else {
            // A failed response also yields an empty list, the same result as having no reminders.
            emptyList()
        }
    }

    suspend fun createReminder(
        vehicleId: String,
        customerId: String,
        reminderDate: String,
        type: String,
        channel: String,
        notes: String?,
    ) {
        val result =
            runCatching {
                api.createReminder(
                    vehicleId,
                    CreateReminderRequest(customerId, reminderDate, type, channel, notes),
                )
            }
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            if (!response.isSuccessful) {
                val parsed = parseApiError(response)
                throw IllegalStateException(parsed.message ?: "Unable to create reminder")
            }
            return
        }
        if (!isOfflineSyncableError(throwable)) {
            throw throwable
        }
        val payload =
            GenericReminderPayload(vehicleId, customerId, reminderDate, type, channel, notes, null)
        enqueueGenericMutation(
            entityType = MUTATION_REMINDER,
            entityId = UUID.randomUUID().toString(),
            operation = OP_CREATE,
            payload = reminderPayloadAdapter.toJson(payload),
        )
    }

}
