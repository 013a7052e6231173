package com.belterix.data.repository

import com.belterix.data.local.InvoiceDao
import com.belterix.data.local.VehicleDao
import com.belterix.data.local.VehicleEntity
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CreateDirectSaleInvoiceItemRequest
import com.belterix.data.remote.CreateDirectSaleInvoiceRequest
import com.belterix.data.remote.GarageProfileResponse
import com.belterix.data.remote.InvoiceResponse
import com.belterix.data.remote.QuickCreateVehicleRequest
import com.belterix.data.remote.UpdateGarageProfileRequest
import com.belterix.feature.dashboard.DirectSaleLineUi

/**
 * Wraps the remote API with the local vehicle and invoice caches. An error response becomes an
 * IllegalStateException carrying the parsed server message, or a fixed fallback text when that
 * message is null.
 */
class Repository(
    private val api: BelteRixApi,
    private val vehicleDao: VehicleDao,
    private val invoiceDao: InvoiceDao
) {
    companion object

    suspend fun downloadInvoicePdf(invoiceId: String): ByteArray {
        val response = api.downloadInvoicePdf(invoiceId)
        if (!response.isSuccessful) {
            throw IllegalStateException("Download invoice PDF failed (${response.code()})")
        }
        // A successful response without a body yields an empty array, not an error.
        return response.body()?.bytes() ?: byteArrayOf()
    }

    suspend fun listInvoicesRemote(): List<InvoiceResponse> {
        val response = api.listInvoices()
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to load invoices")
        }
        return response.body().orEmpty()
    }

    suspend fun searchVehiclesByPlate(query: String): List<VehicleSearchOption> {
        val trimmed = query.trim()
        // A blank query returns nothing without calling the API or the local cache.
        if (trimmed.isBlank()) return emptyList()
        // Only a failed call falls back to the local cache; an error response is reported as is.
        val response = runCatching { api.searchVehicles(query = trimmed) }.getOrElse { failure ->
            if (!isOfflineSyncableError(failure)) throw failure
            // This return leaves the whole function from the inline lambda, skipping the response
            // checks below. Failures that are not offline-syncable were rethrown just above.
            return searchVehiclesByPlateLocal(trimmed)
        }
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to search vehicles")
        }
        return response.body().orEmpty().map { it.toVehicleSearchOption() }
    }

    suspend fun quickCreateVehicleByPlate(plateNumber: String): VehicleSearchOption {
        val trimmed = plateNumber.trim()
        // Only a failed call falls back to creating the vehicle locally.
        val response = runCatching {
            api.quickCreateVehicle(QuickCreateVehicleRequest(plateNumber = trimmed))
        }.getOrElse { failure ->
            if (!isOfflineSyncableError(failure)) throw failure
            return createLocalVehicleFromPlate(trimmed)
        }
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to create vehicle")
        }
        val vehicle = response.body() ?: throw IllegalStateException("Vehicle create returned empty response")
        val entity = VehicleEntity(
            id = vehicle.id,
            customerId = vehicle.customerId,
            make = vehicle.make,
            model = vehicle.model,
            year = vehicle.year,
            vin = vehicle.vin,
            plateNumber = vehicle.plateNumber,
            version = vehicle.version,
            updatedAtEpochMs = parseServerTimestamp(vehicle.updatedAt)
        )
        // The server's copy, including its version and timestamp, is cached before it is returned.
        vehicleDao.upsert(entity)
        return VehicleSearchOption(
            id = entity.id,
            plateNumber = entity.plateNumber.orEmpty(),
            make = entity.make,
            model = entity.model
        )
    }

    suspend fun createDirectSaleInvoice(
        vehicleId: String,
        items: List<DirectSaleLineUi>
    ): InvoiceResponse {
        // Unlike the vehicle calls, this has no offline fallback, so a failed call propagates to
        // the caller.
        val response = api.createDirectSaleInvoice(
            CreateDirectSaleInvoiceRequest(
                vehicleId = vehicleId,
                items = items.map {
                    CreateDirectSaleInvoiceItemRequest(
                        partId = it.partId,
                        quantity = it.quantity,
                        unitPrice = it.unitPrice
                    )
                }
            )
        )
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to create direct sale")
        }
        val invoice = response.body() ?: throw IllegalStateException("Direct sale returned empty response")
        // The invoice is cached only after a successful response, keyed to the caller's vehicleId
        // rather than to any vehicle in the response.
        invoiceDao.upsert(
            invoiceEntityFromResponse(
                invoice = invoice,
                vehicleId = vehicleId
            )
        )
        return invoice
    }

    suspend fun getGarageProfileRemote(): GarageProfileResponse {
        val response = api.getGarageProfile()
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to load garage profile")
        }
        // A successful response with a null body is treated as a failure.
        return response.body() ?: throw IllegalStateException("Garage profile is empty")
    }

    suspend fun updateGarageProfileRemote(body: UpdateGarageProfileRequest): GarageProfileResponse {
        val response = api.updateGarageProfile(body)
        if (!response.isSuccessful) {
            val err = parseApiError(response)
            throw IllegalStateException(err.message ?: "Unable to update garage profile")
        }
        return response.body() ?: throw IllegalStateException("Garage profile is empty")
    }
}
