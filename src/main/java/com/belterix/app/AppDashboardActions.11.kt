package com.belterix.app

import com.belterix.core.pdf.InvoiceGaragePayload
import com.belterix.core.pdf.InvoiceLinePayload
import com.belterix.core.pdf.InvoicePdfPayload
import com.belterix.core.pdf.InvoiceVehiclePayload
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import com.belterix.feature.repair.parseDiagnosisIssuesJson

class AppDashboardActions(
    private val repository: Repository
) : DashboardActions {

    // Builds the invoice PDF payload by gathering the invoice, repair order, vehicle, customer,
    // items and garage profile, preferring remote data and falling back to local records.
    private suspend fun buildInvoicePdfPayload(invoiceId: String): InvoicePdfPayload {
        // Any remote failure is swallowed here so the payload can still be built from local
        // records; lookups match either the id or the invoice number.
        val remoteInvoice = runCatching {
            repository.listInvoicesRemote().firstOrNull { it.id == invoiceId || it.invoiceNumber == invoiceId }
        }.getOrNull()
        // Local data is read even when the remote invoice is found, because each field below falls
        // back to it one by one.
        val invoice = repository.listLocalInvoices().firstOrNull { it.id == invoiceId || it.invoiceNumber == invoiceId }
        // From here on, the local invoice is non-null whenever the remote one is null, which the
        // invoice!! in the id field relies on.
        if (remoteInvoice == null && invoice == null) error("Invoice not found: $invoiceId")
        val repairOrderId = remoteInvoice?.repairOrderId ?: invoice?.repairOrderId
        val repairOrder = repairOrderId?.let { id -> repository.listLocalRepairOrders().firstOrNull { it.id == id } }
        // The repair order's vehicle wins over the invoice's own vehicle id.
        val vehicleId = repairOrder?.vehicleId ?: remoteInvoice?.vehicleId ?: invoice?.vehicleId
        val vehicle = vehicleId?.let { vid -> repository.listLocalVehicles().firstOrNull { it.id == vid } }
        val customer = vehicle?.customerId?.let { cid -> repository.listLocalCustomers().firstOrNull { it.id == cid } }
        // Without a repair order there are no local items, so the line list falls back to empty.
        val items = dedupeRepairItems(repairOrderId?.let { repository.listLocalRepairOrderItems(it) } ?: emptyList())
        val garage = runCatching { repository.getGarageProfileRemote() }.getOrNull()

        val customerName = remoteInvoice?.customerNameSnapshot
            ?: remoteInvoice?.vehicle?.customer?.name
            ?: remoteInvoice?.repairOrder?.vehicle?.customer?.name
            ?: customer?.name
        // Blank make or model parts are dropped, and "Vehicle" is used when both are missing.
        val vehicleLabel = listOfNotNull(
            remoteInvoice?.vehicle?.make ?: remoteInvoice?.repairOrder?.vehicle?.make ?: vehicle?.make,
            remoteInvoice?.vehicle?.model ?: remoteInvoice?.repairOrder?.vehicle?.model ?: vehicle?.model
        ).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Vehicle" }
        // Unparseable amounts count as missing, so the next source or 0.0 is used instead.
        val total = remoteInvoice?.totalAmount?.toDoubleOrNull() ?: invoice?.totalAmount?.toDoubleOrNull() ?: 0.0
        val paid = remoteInvoice?.paidAmount?.toDoubleOrNull() ?: invoice?.paidAmount?.toDoubleOrNull() ?: 0.0
        // With no subtotal anywhere, the subtotal equals the total.
        val pdfSubtotal = remoteInvoice?.subtotal?.toDoubleOrNull() ?: invoice?.subtotal?.toDoubleOrNull() ?: total
        val pdfDiscountType = remoteInvoice?.discountType ?: invoice?.discountType ?: "FIXED"
        val pdfDiscountRate = remoteInvoice?.discountRate ?: invoice?.discountRate ?: "0"
        val pdfDiscountAmount = remoteInvoice?.discountAmount?.toDoubleOrNull()
            ?: invoice?.discountAmount?.toDoubleOrNull() ?: 0.0
        val pdfPricingMode = remoteInvoice?.pricingMode ?: invoice?.pricingMode ?: "NO_VAT"
        val pdfTaxType = remoteInvoice?.taxType ?: invoice?.taxType ?: "NONE"
        val pdfTaxName = remoteInvoice?.taxName ?: invoice?.taxName ?: "VAT"
        val pdfTaxRate = remoteInvoice?.taxRate ?: invoice?.taxRate ?: "0"
        val pdfTaxAmount = remoteInvoice?.taxAmount?.toDoubleOrNull() ?: invoice?.taxAmount?.toDoubleOrNull() ?: 0.0
        val pdfRounding = remoteInvoice?.roundingAdjustment?.toDoubleOrNull()
            ?: invoice?.roundingAdjustment?.toDoubleOrNull() ?: 0.0
        val discountLabel = when {
            pdfDiscountType == "PERCENTAGE" -> "Discount (${pdfDiscountRate.toDoubleOrNull()?.let { trimDecimal(it) } ?: pdfDiscountRate}%)"
            else -> "Discount"
        }
        // Order matters: NONE or NO_VAT always gives the bare tax name, even with a percentage
        // rate set.
        val taxLabel = when {
            pdfTaxType == "NONE" || pdfPricingMode == "NO_VAT" -> pdfTaxName
            pdfTaxType == "PERCENTAGE" && pdfPricingMode == "VAT_INCLUDED" -> "$pdfTaxName (${trimDecimal(pdfTaxRate.toDoubleOrNull() ?: 0.0)}%, included)"
            pdfTaxType == "PERCENTAGE" -> "$pdfTaxName (${trimDecimal(pdfTaxRate.toDoubleOrNull() ?: 0.0)}%)"
            pdfPricingMode == "VAT_INCLUDED" -> "$pdfTaxName (included)"
            else -> pdfTaxName
        }
        // Remote lines are used only when non-empty; local quantities or prices that don't parse
        // become 0.0.
        val lines = remoteInvoice?.lines
            ?.takeIf { it.isNotEmpty() }
            ?.map { line ->
                InvoiceLinePayload(
                    description = line.description,
                    quantity = line.quantity,
                    unitPrice = line.unitPrice,
                    totalPrice = line.totalPrice
                )
            } ?: items.map { item ->
            InvoiceLinePayload(
                description = item.description,
                quantity = item.quantity.toDoubleOrNull() ?: 0.0,
                unitPrice = item.unitPrice.toDoubleOrNull() ?: 0.0,
                totalPrice = item.totalPrice.toDoubleOrNull() ?: 0.0
            )
        }
        // A non-null remote diagnosis list is used even when empty, and then local JSON is not
        // consulted.
        val diagnosis = remoteInvoice?.repairOrder?.diagnosisIssues
            ?.map { it.issue }
            ?: parseDiagnosisIssuesJson(repairOrder?.diagnosisIssuesJson).map { it.issue }
        // Duplicates are removed case-insensitively, keeping the first spelling, so " Brake noise"
        // and "brake noise" become one "Brake noise".
        val observations = diagnosis.map { it.trim() }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }

        // The balance never goes negative: a total of 100 with 120 paid gives 0.
        return InvoicePdfPayload(
            id = remoteInvoice?.id ?: invoice!!.id,
            invoiceNumber = remoteInvoice?.invoiceNumber ?: invoice?.invoiceNumber ?: invoiceId,
            status = remoteInvoice?.status ?: invoice?.status ?: "UNPAID",
            subtotal = pdfSubtotal,
            discountLabel = discountLabel,
            discountAmount = pdfDiscountAmount,
            taxLabel = taxLabel,
            taxAmount = pdfTaxAmount,
            roundingAdjustment = pdfRounding,
            totalAmount = total,
            paidAmount = paid,
            balanceAmount = (total - paid).coerceAtLeast(0.0),
            issuedAt = remoteInvoice?.issuedAt ?: remoteInvoice?.createdAt,
            invoiceType = if (!repairOrderId.isNullOrBlank()) "REPAIR" else "DIRECT_SALE",
            garage = InvoiceGaragePayload(
                name = garage?.name ?: "BelteRix",
                legalName = garage?.legalName,
                address = garage?.address,
                phone = garage?.phone,
                taxId = garage?.taxId,
                invoiceNote = garage?.invoiceNote
            ),
            vehicle = InvoiceVehiclePayload(
                customerName = customerName,
                vehicleLabel = vehicleLabel,
                plateNumber = remoteInvoice?.vehicle?.plateNumber ?: remoteInvoice?.repairOrder?.vehicle?.plateNumber ?: vehicle?.plateNumber,
                complaint = remoteInvoice?.repairOrder?.complaint ?: repairOrder?.complaint,
                diagnosisObservations = observations
            ),
            lines = lines
        )
    }
}
