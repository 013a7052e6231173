package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateInvoiceRequest
import com.belterix.data.remote.FinalizeInvoiceRequest
import com.belterix.data.remote.InvoiceResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import retrofit2.Response

class Repository(
    private val api: BelteRixApi,
    moshi: Moshi,
) {
    private val invoicePayloadAdapter: JsonAdapter<GenericInvoicePayload> =
        moshi.adapter(GenericInvoicePayload::class.java)

    // Creates and finalizes the invoice for a queued record; when the server rejects a step,
    // the remote invoice is looked up to see whether it already reached a payable state.
    private suspend fun syncGenericInvoice(record: GenericSyncEntity): Response<Map<String, Any>> {
        val payload = invoicePayloadAdapter.fromJson(record.payload)
            ?: return badResponse("invalid payload")
        val repairOrderId = payload.repairOrderId
            ?: return badResponse("missing repairOrderId")
        if (record.operation != "CREATE_AND_FINALIZE") {
            return badResponse("unsupported operation")
        }
        ensureRepairReadyForQueuedInvoice(record, repairOrderId)
        val createResponse = api.createInvoice(
            CreateInvoiceRequest(repairOrderId),
        )
        val invoice: InvoiceResponse = if (createResponse.isSuccessful) {
            createResponse.body() ?: return badResponse("empty invoice create response")
        } else {
            // A rejected create is tolerated when an invoice for this repair order already exists,
            // so a retried record reuses it. Otherwise the create error is returned.
            findRemoteInvoiceByRepairOrderId(repairOrderId) ?: return responseToMap(createResponse)
        }
        // An already payable invoice is not finalized again, and the record counts as synced.
        if (isServerInvoiceReadyForPayment(invoice.status)) {
            return Response.success(emptyMap<String, Any>())
        }
        val finalizeResponse = api.finalizeInvoice(
            invoice.id,
            FinalizeInvoiceRequest(
                invoice.version,
                record.id,
            ),
        )
        if (finalizeResponse.isSuccessful) {
            return Response.success(emptyMap<String, Any>())
        }
        // A failed finalize may still have left the invoice payable, so the server state is
        // checked again before the original error is returned.
        val afterFinalize = findRemoteInvoiceByRepairOrderId(repairOrderId)
        if (afterFinalize != null && isServerInvoiceReadyForPayment(afterFinalize.status)) {
            return Response.success(emptyMap<String, Any>())
        }
        return responseToMap(finalizeResponse)
    }

    private fun isServerInvoiceReadyForPayment(status: String?): Boolean {
        // Case is ignored, and a null status never counts as payable.
        val normalized = status?.uppercase()
        return normalized in setOf("FINALIZED", "UNPAID", "PARTIAL", "PARTIALLY_PAID", "PAID")
    }
}
