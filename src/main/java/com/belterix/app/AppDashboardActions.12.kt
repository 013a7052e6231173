package com.belterix.app

import android.content.Context
import com.belterix.core.export.CsvShareExporter
import com.belterix.core.export.JsonShareExporter
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.repository.Repository
import com.belterix.feature.dashboard.DashboardActions
import java.io.File

class AppDashboardActions(
    private val coordinator: AppSessionCoordinator,
    private val repository: Repository,
    private val invoicePdfGenerator: InvoicePdfGenerator,
    private val csvShareExporter: CsvShareExporter,
    private val jsonShareExporter: JsonShareExporter
) : DashboardActions {

    private suspend fun downloadServerInvoicePdf(invoiceId: String, context: Context): File {
        val pdfBytes = repository.downloadInvoicePdf(invoiceId)
        // An empty body counts as a failure, so callers fall back to the locally generated PDF.
        if (pdfBytes.isEmpty()) throw IllegalStateException("Invoice PDF is empty")
        // Anything outside letters, digits, dot, underscore and hyphen becomes "_", so "A/12 b"
        // gives "A_12_b" and the id cannot add path segments. Distinct ids can map to the same
        // name and overwrite each other's file.
        val safeId = invoiceId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val outputFile = File(context.cacheDir, "invoice_server_$safeId.pdf")
        outputFile.writeBytes(pdfBytes)
        return outputFile
    }

    // Prefer the server-rendered PDF; fall back to generating one locally.
    override suspend fun prepareInvoicePdf(invoiceId: String, context: Context): File {
        // Any failure from the download, the empty check or the file write leads to local
        // generation.
        runCatching { downloadServerInvoicePdf(invoiceId, context) }.getOrNull()?.let { return it }
        val payload = buildInvoicePdfPayload(invoiceId)
        return invoicePdfGenerator.generate(context, payload)
    }

    override suspend fun exportInvoicePdf(invoiceId: String, context: Context): File {
        // Built before the download because both branches need it, so a failure here stops the
        // export even when a server PDF exists.
        val payload = buildInvoicePdfPayload(invoiceId)
        runCatching { downloadServerInvoicePdf(invoiceId, context) }.getOrNull()?.let { downloaded ->
            invoicePdfGenerator.share(context, downloaded, payload)
            return downloaded
        }
        return invoicePdfGenerator.generateAndShare(context, payload)
    }

    override suspend fun exportRepairsCsv(context: Context): File {
        val csvBytes = repository.exportRepairsCsv()
        return csvShareExporter.exportAndShare(context, "repairs.csv", csvBytes)
    }

    override suspend fun exportPaymentsCsv(context: Context): File {
        val csvBytes = repository.exportPaymentsCsv()
        return csvShareExporter.exportAndShare(context, "payments.csv", csvBytes)
    }

    override suspend fun exportBundleJson(context: Context): File {
        val jsonBytes = repository.exportBundleJson()
        return jsonShareExporter.exportAndShare(context, "belterix-export.json", jsonBytes)
    }

    override fun logout() {
        coordinator.logout()
    }
}
