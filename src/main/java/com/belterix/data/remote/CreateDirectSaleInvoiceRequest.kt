package com.belterix.data.remote

// ── Invoice Requests ──────────────────────────────────────────────────
data class CreateDirectSaleInvoiceRequest(
        val vehicleId : String,
        val customerId : String? = null,
        val customerName : String? = null,
        val items : List<CreateDirectSaleInvoiceItemRequest>,
        val discountAmount : Double? = null,
        val taxAmount : Double? = null)
