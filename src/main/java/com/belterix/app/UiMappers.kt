/*
 * Converts stored data-layer rows for repair orders, parts, customers, vehicles, invoices,
 * inventory transactions and repair order items into the UI models used by the repair and
 * inventory features. Each mapper is an extension function that copies fields by name, with no
 * arithmetic, lookup or validation, so the screens show exactly what the row held.
 */
package com.belterix.app

import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.InventoryTransactionEntity
import com.belterix.data.local.InvoiceEntity
import com.belterix.data.local.PartEntity
import com.belterix.data.local.RepairOrderEntity
import com.belterix.data.local.RepairOrderItemEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.feature.inventory.InventoryPartUi
import com.belterix.feature.inventory.InventoryTransactionUi
import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.InvoiceUi
import com.belterix.feature.repair.RepairOrderItemUi
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.VehicleUi

/**
 * The diagnosis issues JSON is handed over as is, not parsed here, and version is copied unchanged
 * along with the other fields.
 */
fun RepairOrderEntity.toUi() = RepairOrderUi(
    id = id,
    vehicleId = vehicleId,
    complaint = complaint,
    diagnosisIssuesJson = diagnosisIssuesJson,
    priority = priority,
    status = status,
    version = version,
    mileage = mileage,
    checkInBodyCondition = checkInBodyCondition,
    checkInColor = checkInColor,
    checkInNotes = checkInNotes,
    assignedTo = assignedTo,
    sourceEstimateId = sourceEstimateId,
    sourceEstimateNumber = sourceEstimateNumber,
    createdAt = createdAt,
    updatedAt = updatedAt
)

/**
 * Stock levels, average cost and unit price pass through unchanged, and nothing here compares
 * currentStock with minimumStock.
 */
fun PartEntity.toUi() = InventoryPartUi(
    id = id,
    name = name,
    sku = sku,
    barcode = barcode,
    currentStock = currentStock,
    minimumStock = minimumStock,
    avgCost = avgCost,
    unitPrice = unitPrice
)

/**
 * Only id, name and phone are read from the customer row.
 */
fun CustomerEntity.toUi() = CustomerUi(
    id = id,
    name = name,
    phone = phone
)

fun VehicleEntity.toUi() = VehicleUi(
    id = id,
    customerId = customerId,
    make = make,
    model = model,
    year = year,
    plateNumber = plateNumber,
    vin = vin,
    version = version
)

/**
 * Subtotal, discount, tax, rounding and total amounts are copied as stored rather than recomputed,
 * so the UI shows whatever breakdown was saved.
 */
fun InvoiceEntity.toUi() = InvoiceUi(
    id = id,
    repairOrderId = repairOrderId,
    vehicleId = vehicleId,
    invoiceNumber = invoiceNumber,
    subtotal = subtotal,
    discountType = discountType,
    discountRate = discountRate,
    discountAmount = discountAmount,
    pricingMode = pricingMode,
    taxType = taxType,
    taxName = taxName,
    taxRate = taxRate,
    taxFixedAmount = taxFixedAmount,
    taxAmount = taxAmount,
    roundingAdjustment = roundingAdjustment,
    terms = terms,
    totalAmount = totalAmount,
    paidAmount = paidAmount,
    status = status,
    version = version,
    dueDate = dueDate,
    updatedAt = updatedAt
)

/**
 * totalCost is taken from the row, not derived here from quantityChange times unitCost.
 */
fun InventoryTransactionEntity.toUi() = InventoryTransactionUi(
    id = id,
    partId = partId,
    referenceType = referenceType,
    quantityChange = quantityChange,
    unitCost = unitCost,
    totalCost = totalCost,
    reason = reason,
    createdAt = createdAt
)

/**
 * totalPrice is likewise copied from the row, not computed from quantity and unitPrice.
 */
fun RepairOrderItemEntity.toUi() = RepairOrderItemUi(
    id = id,
    repairOrderId = repairOrderId,
    type = type,
    linkedIssueId = linkedIssueId,
    referenceId = referenceId,
    description = description,
    quantity = quantity,
    unitPrice = unitPrice,
    totalPrice = totalPrice,
    version = version
)
