/*
 * Declares the Retrofit endpoints the app calls on its backend. They cover auth, customers,
 * vehicles and reminders, inventory, repair orders with items, time logs, estimates and status
 * changes, invoices, payments, reports, sync, profiles, voice and role administration. Retrofit
 * builds the implementation at runtime, and each method is a suspend function, so it must be
 * called from a coroutine. Most methods wrap their result in Response, which leaves the caller to
 * check the status code and read any error body. Only login and refresh return the body directly.
 */
package com.belterix.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Every path starts with a slash, so Retrofit resolves it against the host root and drops any path
 * the base URL carries; a base URL ending in /x/ still reaches /api/v1/... at the root.
 */
interface BelteRixApi {
    @POST("/api/v1/vehicle-events/device-health")
    suspend fun createDeviceEventHealth(
        @Body body: CreateDeviceEventHealthRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @POST("/api/v1/vehicle-events")
    suspend fun createVehicleEvent(
        @Body body: CreateVehicleEventRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Login returns the body itself, so a non-2xx reply surfaces as a thrown HttpException and not
     * as a Response the caller inspects.
     */
    @POST("/api/v1/auth/login")
    suspend fun login(
        @Body body: LoginRequest,
    ): LoginResponse

    /**
     * Same contract as login: the refreshed LoginResponse comes back directly and a failure status
     * throws.
     */
    @POST("/api/v1/auth/refresh")
    suspend fun refresh(
        @Body body: RefreshTokenRequest,
    ): LoginResponse

    /**
     * No paging parameters are sent, so the whole collection arrives in one response.
     */
    @GET("/api/v1/customers")
    suspend fun listCustomers(): Response<List<CustomerPullItem>>

    @POST("/api/v1/customers")
    suspend fun createCustomer(
        @Body body: CreateCustomerRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Retrofit URL-encodes the id into the path, so a slash inside it becomes an escaped character
     * and not a new path segment.
     */
    @PATCH("/api/v1/customers/{id}")
    suspend fun updateCustomer(
        @Path("id") id: String,
        @Body body: UpdateCustomerRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @HTTP(method = "DELETE", path = "/api/v1/customers/{id}", hasBody = true)
    suspend fun deleteCustomer(
        @Path("id") id: String,
        @Body body: DeleteWithVersionRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/vehicles")
    suspend fun listVehicles(): Response<List<VehiclePullItem>>

    /**
     * Returns the created vehicle as a typed VehiclePullItem, the same element type listVehicles
     * yields, and not the untyped map that createVehicle returns.
     */
    @POST("/api/v1/vehicles/quick-create")
    suspend fun quickCreateVehicle(
        @Body body: QuickCreateVehicleRequest,
    ): Response<VehiclePullItem>

    /**
     * Retrofit URL-encodes the search text into the q parameter; for example, "ab c" is sent
     * escaped after ?q=.
     */
    @GET("/api/v1/vehicles/search")
    suspend fun searchVehicles(
        @Query("q") query: String,
    ): Response<List<VehicleSearchResultResponse>>

    @POST("/api/v1/vehicles")
    suspend fun createVehicle(
        @Body body: CreateVehicleRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("/api/v1/vehicles/{id}")
    suspend fun updateVehicle(
        @Path("id") id: String,
        @Body body: UpdateVehicleRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Uses the same body-carrying DELETE form as deleteCustomer.
     */
    @HTTP(method = "DELETE", path = "/api/v1/vehicles/{id}", hasBody = true)
    suspend fun deleteVehicle(
        @Path("id") id: String,
        @Body body: DeleteWithVersionRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/vehicles/{id}/reminders")
    suspend fun listReminders(
        @Path("id") id: String,
    ): Response<List<ReminderResponse>>

    @POST("/api/v1/vehicles/{id}/reminders")
    suspend fun createReminder(
        @Path("id") id: String,
        @Body body: CreateReminderRequest,
    ): Response<ReminderResponse>

    /**
     * hasBody = false makes this a plain DELETE with no body; the reply is still parsed into a
     * ReminderResponse.
     */
    @HTTP(method = "DELETE", path = "/api/v1/vehicles/{id}/reminders/{reminderId}", hasBody = false)
    suspend fun deleteReminder(
        @Path("id") id: String,
        @Path("reminderId") reminderId: String,
    ): Response<ReminderResponse>

    @GET("/api/v1/inventory/parts")
    suspend fun listParts(): Response<List<PartPullItem>>

    @POST("/api/v1/inventory/parts")
    suspend fun createPart(
        @Body body: CreatePartRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Purchase, adjust and return each post to their own transactions sub-path, each with its own
     * request type and an untyped map reply.
     */
    @POST("/api/v1/inventory/transactions/purchase")
    suspend fun purchaseStock(
        @Body body: PurchaseStockRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @POST("/api/v1/inventory/transactions/adjust")
    suspend fun adjustStock(
        @Body body: AdjustStockRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @POST("/api/v1/inventory/transactions/return")
    suspend fun returnStock(
        @Body body: ReturnStockRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/inventory/transactions")
    suspend fun listInventoryTransactions(): Response<List<InventoryTransactionPullItem>>

    /**
     * Only context is required, because Retrofit leaves out any query parameter whose value is
     * null. getPresetSuggestions("x") requests just ?context=x, and adding make = "M" appends
     * &make=M.
     */
    @GET("/api/v1/repair-orders/preset-suggestions")
    suspend fun getPresetSuggestions(
        @Query("context") context: String,
        @Query("q") query: String? = null,
        @Query("make") make: String? = null,
        @Query("model") model: String? = null,
        @Query("locale") locale: String? = null,
    ): Response<PresetSuggestionsResponse>

    @GET("/api/v1/repair-orders")
    suspend fun listRepairOrders(): Response<List<RepairOrderPullItem>>

    @POST("/api/v1/repair-orders")
    suspend fun createRepairOrder(
        @Body body: CreateRepairOrderRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("/api/v1/repair-orders/{id}")
    suspend fun updateRepairOrder(
        @Path("id") id: String,
        @Body body: UpdateRepairOrderRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Targets the blueprint sub-path, which is separate from the general PATCH on the same order.
     */
    @PATCH("/api/v1/repair-orders/{id}/blueprint")
    suspend fun updateRepairOrderBlueprint(
        @Path("id") id: String,
        @Body body: UpdateRepairOrderBlueprintRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @HTTP(method = "DELETE", path = "/api/v1/repair-orders/{id}", hasBody = true)
    suspend fun deleteRepairOrder(
        @Path("id") id: String,
        @Body body: DeleteWithVersionRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/repair-orders/{id}/time-logs")
    suspend fun listTimeLogs(
        @Path("id") id: String,
    ): Response<List<TimeLogResponse>>

    /**
     * Starting and stopping are separate POSTs under the order's time-logs path, and each returns
     * the affected TimeLogResponse.
     */
    @POST("/api/v1/repair-orders/{id}/time-logs/start")
    suspend fun startTimeLog(
        @Path("id") id: String,
        @Body body: TimeLogStartRequest,
    ): Response<TimeLogResponse>

    @POST("/api/v1/repair-orders/{id}/time-logs/stop")
    suspend fun stopTimeLog(
        @Path("id") id: String,
        @Body body: TimeLogStopRequest,
    ): Response<TimeLogResponse>

    @HTTP(method = "DELETE", path = "/api/v1/repair-orders/{id}/time-logs/{logId}", hasBody = false)
    suspend fun deleteTimeLog(
        @Path("id") id: String,
        @Path("logId") logId: String,
    ): Response<TimeLogResponse>

    @GET("/api/v1/repair-orders/{id}/transitions")
    suspend fun getRepairOrderTransitions(
        @Path("id") id: String,
    ): Response<RepairOrderTransitionsResponse>

    /**
     * Returns the order as a typed RepairOrderPullItem, unlike the untyped map that
     * updateRepairOrder returns.
     */
    @PATCH("/api/v1/repair-orders/{id}/status")
    suspend fun transitionRepairOrderStatus(
        @Path("id") id: String,
        @Body body: TransitionRepairOrderStatusRequest,
    ): Response<RepairOrderPullItem>

    @POST("/api/v1/repair-orders/{id}/items")
    suspend fun createRepairOrderItem(
        @Path("id") repairOrderId: String,
        @Body body: CreateRepairOrderItemRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("/api/v1/repair-orders/{id}/items/{itemId}")
    suspend fun updateRepairOrderItem(
        @Path("id") repairOrderId: String,
        @Path("itemId") itemId: String,
        @Body body: UpdateRepairOrderItemRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * A body-carrying DELETE that uses an item-specific request type in place of
     * DeleteWithVersionRequest.
     */
    @HTTP(method = "DELETE", path = "/api/v1/repair-orders/{id}/items/{itemId}", hasBody = true)
    suspend fun deleteRepairOrderItem(
        @Path("id") repairOrderId: String,
        @Path("itemId") itemId: String,
        @Body body: DeleteRepairOrderItemRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/invoices")
    suspend fun listInvoices(): Response<List<InvoiceResponse>>

    @POST("/api/v1/invoices")
    suspend fun createInvoice(
        @Body body: CreateInvoiceRequest,
    ): Response<InvoiceResponse>

    @POST("/api/v1/invoices/direct-sale")
    suspend fun createDirectSaleInvoice(
        @Body body: CreateDirectSaleInvoiceRequest,
    ): Response<InvoiceResponse>

    @PATCH("/api/v1/invoices/{id}/finalize")
    suspend fun finalizeInvoice(
        @Path("id") id: String,
        @Body body: FinalizeInvoiceRequest,
    ): Response<InvoiceResponse>

    @PATCH("/api/v1/invoices/{id}/void")
    suspend fun voidInvoice(
        @Path("id") id: String,
        @Body body: VoidInvoiceRequest,
    ): Response<InvoiceResponse>

    @PATCH("/api/v1/invoices/{id}/waive")
    suspend fun waiveInvoice(
        @Path("id") id: String,
        @Body body: WaiveInvoiceRequest,
    ): Response<InvoiceResponse>

    @Streaming
    @GET("/api/v1/invoices/{id}/pdf")
    suspend fun downloadInvoicePdf(
        @Path("id") id: String,
    ): Response<ResponseBody>

    @GET("/api/v1/reports/export.json")
    suspend fun exportBundleJson(): Response<ResponseBody>

    @GET("/api/v1/reports/repairs.csv")
    suspend fun exportRepairsCsv(): Response<ResponseBody>

    @GET("/api/v1/reports/payments.csv")
    suspend fun exportPaymentsCsv(): Response<ResponseBody>

    @POST("/api/v1/payments")
    suspend fun createPayment(
        @Body body: CreatePaymentRequest,
    ): Response<PaymentEnvelope>

    /**
     * updated_after is required and limit defaults to 200, while a null domains or cursor is
     * omitted. pullSync("t") sends ?updated_after=t&limit=200, and passing cursor = "c" also adds
     * &cursor=c.
     */
    @GET("/api/v1/sync/pull")
    suspend fun pullSync(
        @Query("updated_after") updatedAfter: String,
        @Query("domains") domains: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 200,
    ): Response<PullSyncResponse>

    @GET("/api/v1/sync/summary")
    suspend fun syncSummary(): Response<SyncSummaryResponse>

    @POST("/api/v1/sync/device-telemetry")
    suspend fun reportSyncDeviceTelemetry(
        @Body body: SyncDeviceTelemetryRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("/api/v1/profiles/garage")
    suspend fun getGarageProfile(): Response<GarageProfileResponse>

    @PATCH("/api/v1/profiles/garage")
    suspend fun updateGarageProfile(
        @Body body: UpdateGarageProfileRequest,
    ): Response<GarageProfileResponse>

    @GET("/api/v1/profiles/dashboard/owner")
    suspend fun getOwnerDashboard(): Response<OwnerDashboardResponse>

    /**
     * page and limit default to 1 and 50, so getDashboardSummary("a", "b") sends
     * fromDate=a&toDate=b&page=1&limit=50.
     */
    @GET("/api/v1/profiles/dashboard/summary")
    suspend fun getDashboardSummary(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): Response<DashboardSummaryResponse>

    /**
     * Calls the same path as getDashboardSummary but never sends page, only fromDate, toDate and
     * limit.
     */
    @GET("/api/v1/profiles/dashboard/summary")
    suspend fun getDashboardSummaryLegacy(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("limit") limit: Int = 50,
    ): Response<DashboardSummaryResponse>

    @POST("/api/v1/voice/process")
    suspend fun processVoiceCommand(
        @Body body: ProcessVoiceCommandRequest,
    ): Response<ProcessVoiceCommandResponse>

    /**
     * Every filter is dropped when null, so only limit, which defaults to 50, is sent on every
     * call.
     */
    @GET("/api/v1/voice/logs")
    suspend fun listVoiceLogs(
        @Query("limit") limit: Int = 50,
        @Query("status") status: String? = null,
        @Query("riskLevel") riskLevel: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("before") before: String? = null,
    ): Response<VoiceLogsPageResponse>

    /**
     * Users come wrapped in PaginatedResponse, while roles on the next route come as a bare list.
     */
    @GET("/api/v1/rbac/users")
    suspend fun listRbacUsers(): Response<PaginatedResponse<RbacUserResponse>>

    @GET("/api/v1/rbac/roles")
    suspend fun listRbacRoles(): Response<List<RbacRoleResponse>>

    @POST("/api/v1/rbac/users/{userId}/roles")
    suspend fun assignRbacUserRole(
        @Path("userId") userId: String,
        @Body body: AssignRoleRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * A plain DELETE with both ids in the path and no body.
     */
    @HTTP(method = "DELETE", path = "/api/v1/rbac/users/{userId}/roles/{roleId}", hasBody = false)
    suspend fun revokeRbacUserRole(
        @Path("userId") userId: String,
        @Path("roleId") roleId: String,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("/api/v1/rbac/users/{userId}/active")
    suspend fun setRbacUserActive(
        @Path("userId") userId: String,
        @Body body: SetUserActiveRequest,
    ): Response<RbacUserResponse>

    /**
     * Both password-reset calls return Response, so an error status does not throw here, unlike
     * login.
     */
    @POST("/api/v1/auth/forgot-password")
    suspend fun forgotPassword(
        @Body body: ForgotPasswordRequest,
    ): Response<ForgotPasswordResponse>

    @POST("/api/v1/auth/reset-password")
    suspend fun completePasswordReset(
        @Body body: CompletePasswordResetRequest,
    ): Response<CompletePasswordResetResponse>

    @PATCH("/api/v1/vehicles/{id}/enrich-profile")
    suspend fun enrichVehicleProfile(
        @Path("id") id: String,
        @Body body: EnrichVehicleProfileRequest,
    ): Response<VehicleProfileEnrichmentResponse>

    // ── Estimates ──────────────────────────────────────────────────────────

    @POST("/api/v1/repair-orders/{id}/estimate/request")
    suspend fun requestEstimate(
        @Path("id") id: String,
        @Body body: EstimateRequest,
    ): Response<EstimateResponse>

    @GET("/api/v1/repair-orders/{id}/estimate")
    suspend fun getEstimate(
        @Path("id") id: String,
    ): Response<EstimateResponse>

    /**
     * Approve and reject share EstimateDecisionRequest and differ only in their path.
     */
    @POST("/api/v1/repair-orders/{id}/estimate/approve")
    suspend fun approveEstimate(
        @Path("id") id: String,
        @Body body: EstimateDecisionRequest,
    ): Response<EstimateResponse>

    @POST("/api/v1/repair-orders/{id}/estimate/reject")
    suspend fun rejectEstimate(
        @Path("id") id: String,
        @Body body: EstimateDecisionRequest,
    ): Response<EstimateResponse>
}
