package com.belterix.stub.server

import java.io.ByteArrayOutputStream

/** The invoice as a small PDF: garage header, parties, lines and totals. */
fun invoicePdf(s: Store, inv: Invoice): ByteArray {
    val g = s.garage
    val vehicle = inv.vehicleId?.let { s.vehicles[it] }
    val customer = (inv.customerId ?: vehicle?.customerId)?.let { s.customers[it] }
    val text = mutableListOf(g.name)
    listOfNotNull(g.address, g.phone, g.taxId?.let { "Tax ID: $it" }).forEach { text += it }
    text += ""
    text += "INVOICE ${inv.invoiceNumber}    Status: ${inv.status}"
    text += "Date: ${(inv.issuedAt ?: inv.createdAt).take(10)}" + (inv.dueDate?.let { "    Due: $it" } ?: "")
    text += "Customer: ${inv.customerName ?: customer?.name ?: "-"}" + (customer?.phone?.let { "  ($it)" } ?: "")
    text += "Vehicle: ${vehicle?.plateNumber ?: "-"}  ${vehicle?.make.orEmpty()} ${vehicle?.model.orEmpty()}".trimEnd()
    inv.repairOrderId?.let { s.orders[it] }?.complaint?.takeIf { it.isNotBlank() }?.let { text += "Complaint: $it" }
    text += ""
    text += "%-44s %8s %12s %12s".format("Description", "Qty", "Unit", "Total")
    text += "-".repeat(79)
    inv.lines.forEach {
        text += "%-44s %8s %12s %12s".format(it.description.take(44), it.quantity.str(), it.unitPrice.str(), it.total.str())
    }
    text += "-".repeat(79)
    listOf(
        "Subtotal" to inv.subtotal, "Discount" to inv.discount, "Tax" to inv.tax,
        "Total" to inv.total, "Paid" to inv.paid, "Balance" to inv.due,
    ).forEach { (label, amount) -> text += "%66s %12s".format(label, amount.str()) }
    g.invoiceNote?.let { text += ""; text += it }
    return pdf(text)
}

/** A plain PDF 1.4 of monospaced text lines (Courier, 50 lines a page, A4). */
fun pdf(lines: List<String>): ByteArray {
    val pages = lines.chunked(50).ifEmpty { listOf(emptyList()) }
    val objects = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>",
    )
    pages.forEachIndexed { i, page ->
        val content = "BT /F1 9 Tf 14 TL 40 810 Td " + page.joinToString(" ") { "(${escape(it)}) '" } + " ET"
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
        objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
    }
    val out = ByteArrayOutputStream()
    fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    put("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
    val offsets = objects.mapIndexed { i, body ->
        out.size().also { put("${i + 1} 0 obj\n$body\nendobj\n") }
    }
    val xref = out.size()
    put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { put("%010d 00000 n \n".format(it)) }
    put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

/** Escapes PDF string syntax and replaces what WinAnsi cannot show (e.g. Bangla) with '?'. */
private fun escape(s: String) = s.map { c ->
    when {
        c == '\\' || c == '(' || c == ')' -> "\\$c"
        c.code in 32..126 || c.code in 160..255 -> c.toString()
        else -> "?"
    }
}.joinToString("")
