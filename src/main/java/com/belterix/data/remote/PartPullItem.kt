package com.belterix.data.remote

// ─── Parts (sync pull) ────────────────────────────────────────────────────────

data class PartPullItem(
    val id: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val unitCost: String?,
    val unitPrice: String,
    val minimumStock: Int,
    val isActive: Boolean,
    val updatedAt: String,
    val currentStock: Int? = null,
    val avgCost: String? = null,
    val stockSnapshot: PartStockSnapshotPullItem?
)
