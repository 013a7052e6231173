package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.remote.AssignRoleRequest
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateReminderRequest
import com.belterix.data.remote.EstimateDecisionRequest
import com.belterix.data.remote.EstimateRequest
import com.belterix.data.remote.SetUserActiveRequest
import com.belterix.data.remote.TimeLogStartRequest
import com.belterix.data.remote.TimeLogStopRequest
import com.squareup.moshi.JsonAdapter
import retrofit2.Response

// Sync handlers that replay queued records against the remote API for reminders,
// time logs, estimates and RBAC users.
class Repository(
    private val api: BelteRixApi
) {
    /**
     * Adapters are built once per Repository and reused for every queued record.
     */
    private val moshi = MoshiProvider.instance
    private val reminderPayloadAdapter: JsonAdapter<GenericReminderPayload> = moshi.adapter(GenericReminderPayload::class.java)
    private val timeLogPayloadAdapter: JsonAdapter<GenericTimeLogPayload> = moshi.adapter(GenericTimeLogPayload::class.java)
    private val estimatePayloadAdapter: JsonAdapter<GenericEstimatePayload> = moshi.adapter(GenericEstimatePayload::class.java)
    private val rbacUserPayloadAdapter: JsonAdapter<GenericRbacUserPayload> = moshi.adapter(GenericRbacUserPayload::class.java)

    private suspend fun syncGenericReminder(item: GenericSyncEntity): Response<Map<String, Any?>> {
        // Only a JSON null payload lands on this branch. Malformed JSON makes fromJson throw, and
        // that exception escapes this handler.
        val payload = reminderPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")

        // Operation names are matched exactly and are case-sensitive. Anything else yields a bad
        // response rather than an exception.
        return when (item.operation) {
            "CREATE" -> {
                // Each missing field makes the whole function return before any API call, so no
                // partial request is sent. Only the first missing field is reported, in the order
                // they are checked.
                val vehicleId = payload.vehicleId ?: return badResponse("missing vehicleId")
                val body = CreateReminderRequest(
                    customerId = payload.customerId ?: return badResponse("missing customerId"),
                    reminderDate = payload.reminderDate ?: return badResponse("missing reminderDate"),
                    type = payload.type ?: return badResponse("missing type"),
                    channel = payload.channel,
                    notes = payload.notes
                )
                responseToMap(api.createReminder(vehicleId, body))
            }
            "DELETE" -> {
                val vehicleId = payload.vehicleId ?: return badResponse("missing vehicleId")
                val reminderId = payload.reminderId ?: return badResponse("missing reminderId")
                responseToMap(api.deleteReminder(vehicleId = vehicleId, reminderId = reminderId))
            }
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericTimeLog(item: GenericSyncEntity): Response<Map<String, Any?>> {
        val payload = timeLogPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")
        // repairOrderId comes from the payload and is needed by every time-log operation, so it is
        // checked before the switch.
        val repairOrderId = payload.repairOrderId ?: return badResponse("missing repairOrderId")

        return when (item.operation) {
            "START" -> responseToMap(api.startTimeLog(
                repairId = repairOrderId,
                request = TimeLogStartRequest(mechanicId = payload.mechanicId)
            ))
            "STOP" -> responseToMap(api.stopTimeLog(
                repairId = repairOrderId,
                request = TimeLogStopRequest(logId = payload.logId ?: return badResponse("missing logId"))
            ))
            "DELETE" -> responseToMap(api.deleteTimeLog(
                repairId = repairOrderId,
                logId = payload.logId ?: return badResponse("missing logId")
            ))
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericEstimate(item: GenericSyncEntity): Response<Map<String, Any?>> {
        val payload = estimatePayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")
        // expectedVersion is checked before the operation switch, so an unknown estimate operation
        // without a version reports "missing expectedVersion", not "unsupported operation". All
        // three operations send the same version.
        val expectedVersion = payload.expectedVersion ?: return badResponse("missing expectedVersion")

        return when (item.operation) {
            "REQUEST" -> responseToMap(api.requestEstimate(
                repairId = item.entityId,
                request = EstimateRequest(expectedVersion = expectedVersion, notes = payload.notes)
            ))
            "APPROVE" -> responseToMap(api.approveEstimate(
                repairId = item.entityId,
                request = EstimateDecisionRequest(expectedVersion = expectedVersion, reason = payload.reason)
            ))
            "REJECT" -> responseToMap(api.rejectEstimate(
                repairId = item.entityId,
                request = EstimateDecisionRequest(expectedVersion = expectedVersion, reason = payload.reason)
            ))
            else -> badResponse("unsupported operation")
        }
    }

    private suspend fun syncGenericRbacUser(item: GenericSyncEntity): Response<Map<String, Any?>> {
        val payload = rbacUserPayloadAdapter.fromJson(item.payload)
            ?: return badResponse("invalid payload")

        return when (item.operation) {
            "ASSIGN_ROLE" -> responseToMap(api.assignRbacUserRole(
                userId = item.entityId,
                request = AssignRoleRequest(roleId = payload.roleId ?: return badResponse("missing roleId"))
            ))
            "REVOKE_ROLE" -> responseToMap(api.revokeRbacUserRole(
                userId = item.entityId,
                roleId = payload.roleId ?: return badResponse("missing roleId")
            ))
            "SET_ACTIVE" -> responseToMap(api.setRbacUserActive(
                userId = item.entityId,
                request = SetUserActiveRequest(isActive = payload.isActive ?: return badResponse("missing isActive"))
            ))
            else -> badResponse("unsupported operation")
        }
    }

}
