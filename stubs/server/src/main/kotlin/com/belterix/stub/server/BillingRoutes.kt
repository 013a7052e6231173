/*
 * Serves the parts, stock, invoice and payment routes against the store s; finalizeInvoice and
 * addPayment are plain Call functions, so other callers share their checks. Stock moves go through
 * s.moveStock, and a sale checks each part's total with requireStock before taking any. Voiding
 * returns the parts and marks a repair order stockReleased; a later invoice for that order takes
 * them again and clears the flag. Finalizing turns a DRAFT invoice UNPAID and needs a COMPLETED
 * order, which becomes INVOICED. A direct sale starts UNPAID, and voiding, refused once anything
 * is paid, sends an INVOICED order back to COMPLETED.
 */
package com.belterix.stub.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.temporal.ChronoUnit

/** An invoice by id, or by invoice number (voice commands and the PDF link may use either). */
fun Call.invoice(idOrNumber: String?): Invoice =
    s.invoices[idOrNumber] ?: s.invoices.values.firstOrNull { it.invoiceNumber.equals(idOrNumber, ignoreCase = true) }
        ?: notFound("Invoice", idOrNumber)

private fun Store.linesFor(o: RepairOrder): List<Line> = items.values.filter { it.repairOrderId == o.id }.map {
    Line(it.id, if (it.isPart()) it.referenceId else null, it.description, it.quantity, it.unitPrice)
}

/** DRAFT → UNPAID (or PAID at 0); the order becomes INVOICED. Shared by the route and voice. */
fun Call.finalizeInvoice(inv: Invoice, expectedVersion: Int?): Map<String, Any?> {
    need("invoice.generate")
    s.checkVersion(inv, expectedVersion)
    if (inv.status == "VOID") validation("Invoice ${inv.invoiceNumber} is void")
    if (inv.status != "DRAFT") return s.invoiceJson(inv)
    val order = inv.repairOrderId?.let { s.orders[it] }
    if (order != null) {
        if (order.status != "COMPLETED") validation("Repair order must be COMPLETED to finalize its invoice (it is ${order.status})")
        inv.lines = s.linesFor(order)
    }
    if (inv.discount > inv.subtotal + inv.tax) validation("Discount exceeds the invoice amount")
    inv.status = "UNPAID"
    s.touch(inv)
    inv.issuedAt = inv.updatedAt
    inv.dueDate = Instant.parse(inv.updatedAt).plus(7, ChronoUnit.DAYS).toString().substring(0, 10)
    inv.settle()
    if (order != null) {
        order.status = "INVOICED"
        s.touch(order)
        s.emit("repair.changed", "repair_order", order.id)
    }
    s.emit("invoice.changed", "invoice", inv.id)
    return s.invoiceJson(inv)
}

/** Records a payment against the amount due. Shared by the route and voice. */
fun Call.addPayment(
    invoiceId: String, amount: BigDecimal?, method: String?, reference: String?,
    expectedVersion: Int?, mutationId: String?,
): Map<String, Any?> {
    need("payment.create")
    val inv = invoice(invoiceId)
    if (inv.status == "DRAFT") throw ApiError(409, "FINANCIAL_LOCKED", "Invoice ${inv.invoiceNumber} must be finalized before payment")
    if (inv.status == "VOID") validation("Invoice ${inv.invoiceNumber} is void")
    s.checkVersion(inv, expectedVersion)
    if (amount == null || amount.signum() <= 0) validation("amount must be above 0")
    if (amount > inv.due) {
        throw ApiError(
            422, "OVERPAYMENT_BLOCKED", "Payment of ${amount.str()} exceeds the amount due (${inv.due.str()})",
            mapOf("outstanding" to inv.due.str(), "currentVersion" to inv.version),
        )
    }
    val payment = Payment(uuid(), inv.id, amount, method?.trim()?.uppercase()?.ifBlank { null } ?: "CASH", reference, mutationId, s.stamp())
    s.payments[payment.id] = payment
    inv.paid += amount
    inv.settle()
    s.touch(inv)
    s.emit("payment.changed", "payment", payment.id)
    s.emit("invoice.changed", "invoice", inv.id)
    return mapOf(
        "payment" to mapOf("id" to payment.id, "invoiceId" to inv.id, "clientMutationId" to mutationId),
        "outstanding" to inv.due.str(), "invoiceVersion" to inv.version, "invoiceStatus" to inv.status,
    )
}

fun Router.billingRoutes() {
    // ── Parts and stock ──

    get("/api/v1/inventory/parts") {
        need("inventory.read", "inventory.purchase", "inventory.adjust", "repair.update")
        s.parts.values.map { it.json() }
    }

    post("/api/v1/inventory/parts") {
        need("inventory.purchase", "inventory.adjust")
        val id = str("id")?.takeIf { it.isNotBlank() } ?: uuid()
        s.parts[id]?.let { return@post it.json() }
        val cost = dec("unitCost") ?: BigDecimal.ZERO
        val price = dec("unitPrice") ?: validation("unitPrice is required")
        if (cost.signum() < 0 || price.signum() < 0) validation("Prices must be 0 or more")
        val part = s.create(Part(id, reqStr("name").trim(), str("sku")?.ifBlank { null }, str("barcode")?.ifBlank { null }, cost, price, int("minimumStock") ?: 0))
        s.parts[id] = part
        val initial = int("initialStockQuantity", "initialQuantity") ?: 0
        if (bool("createInitialStock", "initialStock") != false && initial > 0) {
            s.moveStock(part, initial, "INITIAL_STOCK", part.id, "Initial stock", cost)
        } else {
            s.emit("inventory.part.changed", "part", id)
        }
        part.json()
    }

    post("/api/v1/inventory/transactions/purchase") {
        idem("inventory.purchase") {
            need("inventory.purchase")
            val part = s.part(reqStr("partId"))
            val quantity = int("quantity")?.takeIf { it > 0 } ?: validation("quantity must be above 0")
            val cost = dec("unitCost") ?: part.unitCost
            if (cost.signum() < 0) validation("unitCost must be 0 or more")
            val held = part.stock.coerceAtLeast(0)
            part.avgCost = (part.avgCost * BigDecimal(held) + cost * BigDecimal(quantity))
                .divide(BigDecimal(held + quantity), 4, RoundingMode.HALF_UP)
            part.unitCost = cost
            val txn = s.moveStock(part, quantity, "PURCHASE", str("referenceId", "supplier"), str("reason") ?: "Purchase", cost)
            mapOf("transaction" to txn.json(), "part" to part.json())
        }
    }

    post("/api/v1/inventory/transactions/adjust") {
        idem("inventory.adjust") {
            need("inventory.adjust")
            val part = s.part(reqStr("partId"))
            val target = int("targetStock")?.takeIf { it >= 0 } ?: validation("targetStock must be 0 or more")
            val reason = reqStr("reason")
            val txn = if (target != part.stock) s.moveStock(part, target - part.stock, "ADJUSTMENT", null, reason) else null
            mapOf("transaction" to txn?.json(), "part" to part.json())
        }
    }

    post("/api/v1/inventory/transactions/return") {
        idem("inventory.return") {
            need("inventory.purchase", "invoice.generate", "repair.update")
            val part = s.part(reqStr("partId"))
            val quantity = int("quantity")?.takeIf { it > 0 } ?: validation("quantity must be above 0")
            val source = str("returnSource", "returnType")?.ifBlank { null }
            val reason = listOfNotNull(str("reason")?.ifBlank { null } ?: "Returned", source?.let { "($it)" }).joinToString(" ")
            val txn = s.moveStock(part, quantity, "RETURN", str("referenceId", "repairOrderId"), reason, dec("unitCost") ?: part.avgCost)
            mapOf("transaction" to txn.json(), "part" to part.json())
        }
    }

    // ── Invoices ──

    get("/api/v1/invoices") {
        need("invoice.read", "invoice.generate", "payment.create")
        s.invoices.values.map { s.invoiceJson(it) }
    }

    post("/api/v1/invoices") {
        need("invoice.generate")
        val o = order(reqStr("repairOrderId"))
        s.liveInvoiceFor(o.id)?.let { return@post s.invoiceJson(it) }
        if (o.status != "COMPLETED") validation("Repair order must be COMPLETED before invoicing (it is ${o.status})")
        if (o.stockReleased) {
            // Its earlier invoice was voided and the parts restocked: take them again.
            val used = s.items.values.filter { it.repairOrderId == o.id && it.isPart() }
            used.groupBy { it.referenceId }.forEach { (partId, list) ->
                s.requireStock(s.part(partId), list.sumOf { units(it.quantity) })
            }
            used.forEach { s.moveStock(s.part(it.referenceId), -units(it.quantity), "REPAIR_ORDER", o.id, "Re-invoiced") }
            o.stockReleased = false
        }
        val vehicle = s.vehicles[o.vehicleId]
        val customer = vehicle?.customerId?.let { s.customers[it] }
        val inv = Invoice(uuid(), s.nextInvoiceNumber(), o.id, o.vehicleId, customer?.id, customer?.name)
        inv.lines = s.linesFor(o)
        inv.discount = dec("discountAmount")?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
        inv.tax = dec("taxAmount")?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
        s.create(inv)
        inv.createdAt = inv.updatedAt
        s.invoices[inv.id] = inv
        s.emit("invoice.changed", "invoice", inv.id)
        s.invoiceJson(inv)
    }

    post("/api/v1/invoices/direct-sale") {
        need("invoice.generate")
        val vehicle = s.vehicles[reqStr("vehicleId")] ?: notFound("Vehicle", str("vehicleId"))
        val rows = list("items")?.mapNotNull { it as? Map<*, *> }?.takeIf { it.isNotEmpty() } ?: validation("items are required")
        val id = uuid()
        val lines = rows.map { row ->
            val part = s.part(row["partId"] as? String)
            val q = toDecimal(row["quantity"])?.takeIf { it.signum() > 0 } ?: validation("quantity must be above 0")
            Line(uuid(), part.id, part.name, q, toDecimal(row["unitPrice"]) ?: part.unitPrice)
        }
        lines.groupBy { it.partId }.forEach { (partId, list) ->
            s.requireStock(s.part(partId), list.sumOf { units(it.quantity) })
        }
        lines.forEach { s.moveStock(s.part(it.partId), -units(it.quantity), "DIRECT_SALE", id, "Direct sale") }
        val customer = (str("customerId") ?: vehicle.customerId)?.let { s.customers[it] }
        val inv = Invoice(id, s.nextInvoiceNumber(), null, vehicle.id, customer?.id, str("customerName") ?: customer?.name)
        inv.lines = lines
        inv.discount = dec("discountAmount")?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
        inv.tax = dec("taxAmount")?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
        s.create(inv)
        inv.createdAt = inv.updatedAt
        inv.issuedAt = inv.updatedAt
        inv.status = "UNPAID"
        inv.settle()
        s.invoices[inv.id] = inv
        s.emit("invoice.changed", "invoice", inv.id)
        s.invoiceJson(inv)
    }

    patch("/api/v1/invoices/{id}/finalize") {
        idem("invoice.finalize") { finalizeInvoice(invoice(p(0)), int("expectedVersion")) }
    }

    patch("/api/v1/invoices/{id}/void") {
        idem("invoice.void") {
            need("invoice.void")
            val inv = invoice(p(0))
            s.checkVersion(inv, int("expectedVersion"))
            if (inv.status == "VOID") return@idem s.invoiceJson(inv)
            if (inv.paid.signum() > 0) validation("Invoice ${inv.invoiceNumber} has payments and cannot be voided")
            val order = inv.repairOrderId?.let { s.orders[it] }
            when {
                order == null -> inv.lines.filter { it.partId != null }.forEach {
                    s.parts[it.partId]?.let { part -> s.moveStock(part, units(it.quantity), "INVOICE_VOID", inv.id, "Invoice voided") }
                }
                !order.stockReleased -> {
                    s.items.values.filter { it.repairOrderId == order.id && it.isPart() }.forEach {
                        s.parts[it.referenceId]?.let { part -> s.moveStock(part, units(it.quantity), "INVOICE_VOID", inv.id, "Invoice voided") }
                    }
                    order.stockReleased = true
                }
            }
            inv.status = "VOID"
            inv.note = str("reason") ?: "No reason provided"
            s.touch(inv)
            if (order != null && order.status == "INVOICED") {
                order.status = "COMPLETED"
                s.touch(order)
                s.emit("repair.changed", "repair_order", order.id)
            }
            s.emit("invoice.changed", "invoice", inv.id)
            s.invoiceJson(inv)
        }
    }

    patch("/api/v1/invoices/{id}/waive") {
        need("invoice.generate")
        val inv = invoice(p(0))
        s.checkVersion(inv, int("expectedVersion"))
        if (inv.status == "VOID") validation("Invoice ${inv.invoiceNumber} is void")
        val amount = dec("amount")?.takeIf { it.signum() > 0 } ?: validation("amount must be above 0")
        if (amount > inv.due) validation("Waived amount ${amount.str()} exceeds the amount due (${inv.due.str()})")
        inv.discount += amount
        inv.note = str("reason") ?: "Negotiated discount"
        inv.settle()
        s.touch(inv)
        s.emit("invoice.changed", "invoice", inv.id)
        s.invoiceJson(inv)
    }

    get("/api/v1/invoices/{id}/pdf") {
        need("invoice.read", "invoice.generate", "payment.create")
        Reply(200, invoicePdf(s, invoice(p(0))), "application/pdf")
    }

    // ── Payments ──

    post("/api/v1/payments") {
        idem("payment") {
            addPayment(
                reqStr("invoiceId"), dec("amount"), str("method"), str("referenceNumber"),
                int("expectedVersion", "invoiceVersion"), str(*Call.MUTATION_KEYS),
            )
        }
    }
}
