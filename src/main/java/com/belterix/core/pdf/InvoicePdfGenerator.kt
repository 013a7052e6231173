/*
 * Draws an invoice onto A4 pages with Android's PdfDocument, writes it to the app cache directory
 * and hands the file to other apps through a FileProvider content URI. generate lays out every
 * block top to bottom on one canvas and moves a running y coordinate down after each row. A local
 * helper finishes the current page and opens a new one when y passes the bottom margin. Private
 * helpers draw label/value pairs and right-aligned text, and format dates, money and quantities.
 * share and preview need a file that generate has already written, and generateAndShare runs the
 * two in that order.
 */
package com.belterix.core.pdf

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.max

class InvoicePdfGenerator {

    /**
     * Builds the whole PDF in one pass and returns the written file. With a 32pt margin the usable
     * width is 595 - 64 = 531, so the right edge used for right-aligned text is 563.
     */
    fun generate(context: Context, payload: InvoicePdfPayload): File {
        // A4 in PDF points (72 per inch). Rows that would pass the bottom margin go on a new page.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 32f
        val content = pageWidth - margin * 2
        val doc = PdfDocument()
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
        var canvas = page.canvas
        val baseTitle = paint(size = 22f, bold = true, color = Color.rgb(15, 23, 42))
        val section = paint(size = 11f, bold = true, color = Color.rgb(100, 116, 139), typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        val label = paint(size = 10f, bold = true, color = Color.rgb(71, 85, 105))
        val value = paint(size = 12f, bold = false, color = Color.rgb(15, 23, 42))
        val small = paint(size = 10.5f, bold = false, color = Color.rgb(15, 23, 42))
        val tableHeader = paint(size = 9.5f, bold = true, color = Color.rgb(71, 85, 105))
        val body = paint(size = 10f, bold = false, color = Color.rgb(71, 85, 105))
        val strong = paint(size = 13f, bold = true, color = Color.rgb(15, 23, 42))
        val line = Paint().apply { color = Color.rgb(215, 222, 232); strokeWidth = 1f }
        // Running baseline for the next row; every block draws at y and then adds its own row
        // height.
        var y = 40f
        // Called before a row is drawn at y: past the bottom margin, the page is finished and the
        // row goes to the top of the next one.
        fun roomForRow() {
            if (y <= pageHeight - margin) return
            doc.finishPage(page)
            // doc.pages holds the pages finished so far, so after page 1 is finished its size is 1
            // and the new page is numbered 2.
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, doc.pages.size + 1).create())
            canvas = page.canvas
            y = 40f
        }
        // Matching ignores case, so "direct_sale" also switches the labels below to their sale
        // wording.
        val directSale = payload.invoiceType.equals("DIRECT_SALE", ignoreCase = true)
        val customerVehicleTitle = if (directSale) "CUSTOMER & DIRECT SALE" else "CUSTOMER & VEHICLE"
        val vehicleFieldLabel = if (directSale) "Sale Type" else "Vehicle"
        val plateFieldLabel = if (directSale) "Reference" else "Plate Number"
        val footerThankYou = if (directSale) "Sold using BelteRix Garage System" else "Serviced using BelteRix Garage System"

        canvas.drawText(payload.garage.name, margin, y, baseTitle)
        y += 18f
        // Each optional garage line is skipped when null or blank, so y only grows by 14 for the
        // lines that print.
        payload.garage.legalName?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText(it, margin, y, body)
            y += 14f
        }
        payload.garage.address?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText(it, margin, y, body)
            y += 14f
        }
        payload.garage.phone?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText(it, margin, y, body)
            y += 14f
        }
        payload.garage.taxId?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText("Tax ID: $it", margin, y, body)
            y += 14f
        }
        // The meta block starts 62% of the way across: 32 + 531 * 0.62 = about 361.2.
        val rightX = margin + content * 0.62f
        // The meta rows use fixed baselines (42 to 96) rather than y, so they sit beside the
        // garage block instead of below it.
        canvas.drawText("INVOICE", rightX, 42f, section)
        drawMetaRow(canvas, "Invoice No", payload.invoiceNumber, rightX, margin + content, 60f, label, value)
        drawMetaRow(canvas, "Issued Date", formatDate(payload.issuedAt), rightX, margin + content, 78f, label, value)
        drawMetaRow(canvas, "Status", payload.status, rightX, margin + content, 96f, label, value)
        // Keeps the divider below the meta block's last row at 96 even when the garage block is
        // short; a name-only header leaves y at 58, which becomes 116.
        y = max(y, 116f)
        canvas.drawLine(margin, y, margin + content, y, line)
        y += 18f
        canvas.drawText(customerVehicleTitle, margin, y, section)
        y += 16f
        // Missing customer or vehicle fields print as "-". Each value is cut to 28 characters by
        // drawDoubleField.
        drawDoubleField(canvas, margin, content, y, "Customer", payload.vehicle.customerName ?: "-", vehicleFieldLabel, payload.vehicle.vehicleLabel ?: "-", label, value)
        y += 34f
        drawDoubleField(canvas, margin, content, y, plateFieldLabel, payload.vehicle.plateNumber ?: "-", "Complaint", payload.vehicle.complaint ?: "-", label, value)
        y += 34f
        if (payload.vehicle.issues.isNotEmpty()) {
            canvas.drawLine(margin, y, margin + content, y, line)
            y += 18f
            canvas.drawText("ISSUES / WORK SUMMARY", margin, y, section)
            y += 16f
            // At most 8 issues print, each cut to 82 characters plus the bullet.
            payload.vehicle.issues.take(8).forEach { issue ->
                canvas.drawText("• ${issue.take(82)}", margin, y, body)
                y += 14f
            }
            y += 4f
        }
        canvas.drawLine(margin, y, margin + content, y, line)
        y += 18f
        canvas.drawText("SERVICE CHARGE / PARTS", margin, y, section)
        y += 18f
        val tableLeft = margin
        // Description starts 42pt right of the row number. Qty and Unit Price are right-aligned to
        // the fixed x values 392 and 482, and Total to the right margin.
        val colNo = 42f
        val qtyRight = 392f
        val unitPriceRight = 482f
        canvas.drawText("#", tableLeft, y, tableHeader)
        canvas.drawText("Description", tableLeft + colNo, y, tableHeader)
        drawRightText(canvas, "Qty", qtyRight, y, tableHeader)
        drawRightText(canvas, "Unit Price", unitPriceRight, y, tableHeader)
        drawRightText(canvas, "Total", margin + content, y, tableHeader)
        y += 8f
        canvas.drawLine(margin, y, margin + content, y, line)
        y += 16f
        if (payload.items.isEmpty()) {
            canvas.drawText("No line items", margin, y, body)
            y += 18f
        } else {
            payload.items.forEachIndexed { idx, item ->
                val printableDescription = printLineDescription(item.description)
                // Checked before each item, so a row that would start below 810 (842 - 32) moves
                // to the top of a new page at y = 40.
                roomForRow()
                canvas.drawText("${idx + 1}", tableLeft, y, small)
                // Cut to 28 characters so the description stays clear of the Qty column.
                canvas.drawText(printableDescription.take(28), tableLeft + colNo, y, small)
                drawRightText(canvas, trimNumber(item.quantity), qtyRight, y, small)
                drawRightText(canvas, tableMoney(item.unitPrice), unitPriceRight, y, small)
                drawRightText(canvas, tableMoney(item.totalPrice), margin + content, y, small)
                y += 18f
            }
        }
        y += 12f
        roomForRow()
        canvas.drawLine(margin, y, margin + content, y, line)
        y += 18f
        val totalLabelX = 332f
        roomForRow()
        drawMetaRow(canvas, "Subtotal", money(payload.subtotal), totalLabelX, margin + content, y, label, value)
        y += 18f
        // Discount is shown only when positive and is printed with a leading minus on the
        // formatted amount.
        if (payload.discountAmount > 0.0) {
            roomForRow()
            drawMetaRow(
                canvas,
                payload.discountLabel ?: "Discount",
                "-${money(payload.discountAmount)}",
                totalLabelX,
                margin + content,
                y,
                label,
                value
            )
            y += 18f
        }
        if (payload.taxAmount > 0.0) {
            roomForRow()
            drawMetaRow(
                canvas,
                payload.taxLabel ?: "VAT / Tax",
                money(payload.taxAmount),
                totalLabelX,
                margin + content,
                y,
                label,
                value
            )
            y += 18f
        }
        // Any non-zero adjustment prints, negative ones included, using the currency formatter's
        // own sign.
        if (payload.roundingAdjustment != 0.0) {
            roomForRow()
            drawMetaRow(canvas, "Rounding", money(payload.roundingAdjustment), totalLabelX, margin + content, y, label, value)
            y += 18f
        }
        roomForRow()
        // Grand Total and Due use the larger bold paint for both label and amount; the other
        // totals use the label/value pair.
        drawMetaRow(canvas, "Grand Total", money(payload.totalAmount), totalLabelX, margin + content, y, strong, strong)
        y += 18f
        roomForRow()
        drawMetaRow(canvas, "Paid", money(payload.paidAmount), totalLabelX, margin + content, y, label, value)
        y += 18f
        roomForRow()
        drawMetaRow(canvas, "Due", money(payload.dueAmount), totalLabelX, margin + content, y, strong, strong)
        y += 28f
        roomForRow()
        canvas.drawText("Authorized by Garage", margin, y, body)
        drawRightText(canvas, "Customer Signature", margin + content, y, body)
        // The two signature lines are drawn 10pt below their captions, each 180pt long, one at
        // each margin.
        y += 10f
        canvas.drawLine(margin, y, margin + 180f, y, line)
        canvas.drawLine(margin + content - 180f, y, margin + content, y, line)
        y += 20f
        payload.garage.invoiceNote?.takeIf { it.isNotBlank() }?.let {
            roomForRow()
            // The note is cut to 80 characters and printed on one line.
            canvas.drawText(it.take(80), margin, y, body)
            y += 16f
        }
        roomForRow()
        canvas.drawText(footerThankYou, margin, y, body)
        y += 16f
        roomForRow()
        canvas.drawText("Software by Sample Works • sampleworks.example • 01000000000", margin, y, body)

        doc.finishPage(page)
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "A/7
        // B" gives invoice_A_7_B.pdf. A later invoice with the same number overwrites the earlier
        // file.
        val outFile = File(context.cacheDir, "invoice_${payload.invoiceNumber.replace(Regex("[^a-zA-Z0-9._-]"), "_")}.pdf")
        // use closes the stream after writeTo; the document itself is closed only after that.
        FileOutputStream(outFile).use { out -> doc.writeTo(out) }
        doc.close()
        return outFile
    }

    /**
     * Convenience overload that takes the invoice number from the payload.
     */
    fun share(context: Context, file: File, payload: InvoicePdfPayload, targetPackage: String? = null) =
        share(context, file, payload.invoiceNumber, targetPackage)

    fun share(context: Context, file: File, invoiceNumber: String, targetPackage: String? = null) {
        // The authority must match a provider declared as packageName + ".fileprovider", and the
        // file must lie in a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Invoice $invoiceNumber")
            putExtra(Intent.EXTRA_TEXT, "Invoice $invoiceNumber")
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (!targetPackage.isNullOrBlank()) {
                `package` = targetPackage
            }
        }
        // A named target package gets the intent directly; with none, the user picks an app from a
        // chooser.
        context.startActivity(if (targetPackage.isNullOrBlank()) Intent.createChooser(shareIntent, "Share Invoice PDF") else shareIntent)
    }


    /**
     * Opens an existing PDF in any viewer through the same FileProvider URI scheme, always via a
     * chooser.
     */
    fun preview(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(viewIntent, "Preview Invoice PDF"))
    }

    /**
     * Generates, then shares through the chooser since no target package is passed, and returns
     * the file so the caller can reuse it.
     */
    fun generateAndShare(context: Context, payload: InvoicePdfPayload): File {
        val file = generate(context, payload)
        share(context, file, payload)
        return file
    }

    private fun drawMetaRow(
        canvas: Canvas,
        label: String,
        value: String,
        x: Float,
        right: Float,
        y: Float,
        labelPaint: Paint,
        valuePaint: Paint
    ) {
        canvas.drawText(label, x, y, labelPaint)
        drawRightText(canvas, value, right, y, valuePaint)
    }

    private fun drawDoubleField(
        canvas: Canvas,
        x: Float,
        width: Float,
        y: Float,
        label1: String,
        value1: String,
        label2: String,
        value2: String,
        labelPaint: Paint,
        valuePaint: Paint
    ) {
        val half = width / 2f
        canvas.drawText(label1, x, y, labelPaint)
        canvas.drawText(value1.take(28), x, y + 14f, valuePaint)
        canvas.drawText(label2, x + half, y, labelPaint)
        canvas.drawText(value2.take(28), x + half, y + 14f, valuePaint)
    }

    private fun drawRightText(canvas: Canvas, text: String, right: Float, y: Float, paint: Paint) {
        val width = paint.measureText(text)
        canvas.drawText(text, right - width, y, paint)
    }

    /**
     * Tried in order by formatDate; the first pattern that parses wins, so offset-bearing ISO
     * forms take precedence over plain local ones.
     */
    private val dateParserFormats = listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US),
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    )
    private val outputDateFormat = SimpleDateFormat("dd MMM yyyy", Locale("en", "BD"))

    private fun formatDate(raw: String?): String {
        // Null or blank input prints as "-".
        if (raw.isNullOrBlank()) return "-"
        // runCatching turns a parse failure into null so the next pattern is tried; if none
        // parses, the raw text is printed unchanged.
        val parsed = dateParserFormats.asSequence().mapNotNull { fmt ->
            runCatching { fmt.parse(raw) }.getOrNull()
        }.firstOrNull() ?: return raw
        return outputDateFormat.format(parsed)
    }

    /**
     * Formats amounts as Bangladeshi taka with at most two decimals, used for the totals block.
     */
    private val currencyFormatter = NumberFormat.getCurrencyInstance(Locale("en", "BD")).apply {
        currency = Currency.getInstance("BDT")
        maximumFractionDigits = 2
    }

    private fun money(value: Double): String = currencyFormatter.format(value)

    /**
     * Table cells use a fixed US-style form, so 1234.5 gives "BDT1234.50", independent of the
     * currency formatter.
     */
    private fun tableMoney(value: Double): String = String.format(Locale.US, "BDT%.2f", value)

    private fun trimNumber(value: Double): String {
        // Whole quantities drop the decimals and others keep two: 2.0 gives "2", 1.5 gives "1.50".
        return if (value == value.toLong().toDouble()) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
    }

    // Generic service lines, in English or Bengali, print as "Service Charge"
    private fun printLineDescription(value: String): String {
        // Matching trims and lowercases, so "  Service Fee " counts as generic.
        val normalized = value.trim()
        val lower = normalized.lowercase()
        return when {
            lower in setOf("service", "service fee", "সার্ভিস", "সার্ভিস ফি") -> "Service Charge"
            else -> value
        }
    }

    /**
     * The typeface is set only when one is passed; otherwise the Paint keeps its default and
     * boldness comes from isFakeBoldText alone.
     */
    private fun paint(size: Float, bold: Boolean, color: Int, typeface: Typeface? = null): Paint {
        return Paint().apply {
            textSize = size
            isFakeBoldText = bold
            this.color = color
            if (typeface != null) {
                this.typeface = typeface
            }
        }
    }
}
