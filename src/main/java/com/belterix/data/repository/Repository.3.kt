package com.belterix.data.repository

import com.belterix.auth.SessionStore
import com.belterix.data.local.CustomerDao
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.DeviceHealthOutboxDao
import com.belterix.data.local.GenericSyncDao
import com.belterix.data.local.InvoiceSyncDao
import com.belterix.data.local.PaymentSyncDao
import com.belterix.data.local.RepairOrderSyncDao
import com.belterix.data.local.VehicleEventOutboxDao
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.CompletePasswordResetRequest
import com.belterix.data.remote.ForgotPasswordRequest
import com.belterix.data.remote.LoginRequest
import com.belterix.sync.SyncStateStore
import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.delay
import java.io.IOException
import java.net.SocketTimeoutException

class Repository(
    private val api: BelteRixApi,
    private val sessionStore: SessionStore,
    private val customerDao: CustomerDao,
    private val invoiceSyncDao: InvoiceSyncDao,
    private val paymentSyncDao: PaymentSyncDao,
    private val repairOrderSyncDao: RepairOrderSyncDao,
    private val genericSyncDao: GenericSyncDao,
    private val vehicleEventOutboxDao: VehicleEventOutboxDao,
    private val deviceHealthOutboxDao: DeviceHealthOutboxDao,
    private val syncStateStore: SyncStateStore,
    private val triggerSync: () -> Unit
) {
    private val customerPayloadAdapter: JsonAdapter<GenericCustomerPayload> =
        moshi.adapter(GenericCustomerPayload::class.java)

    // Total number of queued items with the given status across all sync queues and outboxes.
    private suspend fun countQueued(status: String): Int {
        var total = invoiceSyncDao.countByStatus(status)
        total += paymentSyncDao.countByStatus(status)
        total += repairOrderSyncDao.countByStatus(status)
        total += genericSyncDao.countByStatus(status)
        total += vehicleEventOutboxDao.countByStatus(status)
        total += deviceHealthOutboxDao.countByStatus(status)
        return total
    }

    suspend fun createCustomerLocal(customer: CustomerEntity) {
        customerDao.upsert(customer)
        enqueueGenericMutation(
            entityType = "CUSTOMER",
            entityId = customer.id,
            operation = "CREATE",
            payload = customerPayloadAdapter.toJson(
                GenericCustomerPayload(
                    id = customer.id,
                    name = customer.name,
                    phone = customer.phone,
                    email = customer.email,
                    address = customer.address,
                    notes = null
                )
            )
        )
    }

    suspend fun login(email: String, password: String) {
        val loginRequest = LoginRequest(email = email, password = password)
        val response = try {
            api.login(loginRequest)
        } catch (error: SocketTimeoutException) {
            syncLog("login timeout on first attempt, retrying once: ${error.message}")
            delay(1500)
            api.login(loginRequest)
        } catch (error: IOException) {
            syncLog("login io failure on first attempt, retrying once: ${error.message}")
            delay(1500)
            api.login(loginRequest)
        }
        clearLocalStateForFreshSession()
        sessionStore.setTokens(response.accessToken, response.refreshToken)
        sessionStore.cacheAuthenticatedSession(
            email = email.trim(),
            accessToken = response.accessToken,
            password = password
        )
        syncStateStore.clear()
        triggerSync()
    }

    suspend fun requestPasswordReset(email: String): String {
        val normalizedEmail = email.trim()
        val response = api.forgotPassword(ForgotPasswordRequest(normalizedEmail))
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Could not send reset code")
        }
        return response.body()?.message ?: "If the account exists, a reset code has been sent."
    }

    suspend fun completePasswordReset(email: String, otpCode: String, newPassword: String) {
        val response = api.completePasswordReset(
            CompletePasswordResetRequest(
                email = email.trim(),
                otpCode = otpCode.trim(),
                newPassword = newPassword
            )
        )
        if (!response.isSuccessful) {
            throw IllegalStateException(parseApiError(response).message ?: "Password reset failed")
        }
    }

}
