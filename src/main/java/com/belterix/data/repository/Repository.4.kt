package com.belterix.data.repository

import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.EstimateDecisionRequest
import com.belterix.data.remote.EstimateRequest
import com.belterix.data.remote.EstimateResponse
import com.belterix.data.remote.ProcessVoiceCommandRequest
import com.belterix.data.remote.ProcessVoiceCommandResponse
import com.belterix.data.remote.TimeLogResponse
import com.squareup.moshi.JsonAdapter

class Repository(
    private val api: BelteRixApi,
    private val estimatePayloadAdapter: JsonAdapter<GenericEstimatePayload>
) {
    companion object

    suspend fun processVoiceCommand(
        transcript: String,
        confirm: Boolean,
        confirmationToken: String?,
        reason: String?,
        pin: String?
    ): ProcessVoiceCommandResponse {
        val response = api.processVoiceCommand(
            ProcessVoiceCommandRequest(
                transcript,
                confirm,
                confirmationToken,
                reason,
                pin
            )
        )
        if (!response.isSuccessful) {
            // The fallback text is used when the parsed error has no message.
            throw IllegalStateException(parseApiError(response).message ?: "Voice command failed")
        }
        return response.body() ?: throw IllegalStateException("Voice API returned empty response")
    }

    suspend fun listVoiceLogsPage(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        riskLevel: String? = null
    ): VoiceLogsPage {
        // The argument order differs from this function's parameters: status and riskLevel come
        // before cursor.
        val response = api.listVoiceLogs(limit, status, riskLevel, cursor, null)
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Unable to load voice logs")
        }
        // A successful response with no body gives an empty last page, so paging stops.
        val payload = response.body() ?: return VoiceLogsPage(emptyList(), false, null)
        return VoiceLogsPage(
            payload.items,
            payload.hasMore,
            payload.nextBefore
        )
    }

    suspend fun getEstimate(repairOrderId: String): EstimateResponse? {
        val response = api.getEstimate(repairOrderId)
        // Any HTTP error gives null, the same as a missing estimate. Network exceptions still
        // propagate.
        return if (response.isSuccessful) response.body() else null
    }

    suspend fun requestEstimate(repairOrderId: String, expectedVersion: Int, notes: String?) {
        val result = runCatching {
            api.requestEstimate(repairOrderId, EstimateRequest(expectedVersion, notes))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to request estimate")
            }
            // This return exits the whole function, so only a failure that isOfflineSyncableError
            // accepts reaches the queueing below. The HTTP error thrown above is not caught by
            // runCatching, so server rejections are never queued.
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                // Any other failure is rethrown unchanged to the caller.
                throw throwable
            }
        }

        // Offline: queue the mutation for later sync
        val payload = GenericEstimatePayload(expectedVersion, notes, null)
        // The queued payload keeps expectedVersion, so the later sync sends the same version this
        // call would have sent.
        enqueueGenericMutation("ESTIMATE", repairOrderId, "REQUEST", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun approveEstimate(repairOrderId: String, expectedVersion: Int, reason: String?) {
        val result = runCatching {
            api.approveEstimate(repairOrderId, EstimateDecisionRequest(expectedVersion, reason))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to approve estimate")
            }
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                throw throwable
            }
        }

        // Approve and reject queue the reason with notes left null. Request queues notes with
        // reason null.
        val payload = GenericEstimatePayload(expectedVersion, null, reason)
        enqueueGenericMutation("ESTIMATE", repairOrderId, "APPROVE", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun rejectEstimate(repairOrderId: String, expectedVersion: Int, reason: String?) {
        val result = runCatching {
            api.rejectEstimate(repairOrderId, EstimateDecisionRequest(expectedVersion, reason))
        }
        result.onSuccess { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(parseApiError(response).message ?: "Unable to reject estimate")
            }
            return
        }.onFailure { throwable ->
            if (!isOfflineSyncableError(throwable)) {
                throw throwable
            }
        }

        val payload = GenericEstimatePayload(expectedVersion, null, reason)
        enqueueGenericMutation("ESTIMATE", repairOrderId, "REJECT", estimatePayloadAdapter.toJson(payload))
    }

    suspend fun listTimeLogs(repairOrderId: String): List<TimeLogResponse> {
        val response = api.listTimeLogs(repairOrderId)
        // HTTP errors show as no time logs rather than failing.
        if (!response.isSuccessful) return emptyList()
        return response.body().orEmpty()
    }

}
