/*
 * Shows a report screen that loads a paged invoice summary for a chosen date range and offers PDF
 * viewing for each invoice. ReportScreen holds the range preset, custom dates, page and a refresh
 * counter in remembered state. A LaunchedEffect turns these into ISO date strings through
 * presetRange, calls onLoadSummary and caches each result, so a failed reload can fall back to the
 * last good data. The LazyColumn renders loading, error or success content from that state.
 * openInvoicePdf hands a file to a PDF viewer through a FileProvider URI, and launchDatePicker
 * converts between the platform date dialog and LocalDate.
 */
package com.belterix.feature.dashboard

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.theme.BelteRixThemeExtras
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * onLoadSummary is called from the effect below with from and to as yyyy-MM-dd strings, the
 * 1-based page and a page size of 50; onOpenInvoicePdf is only passed on to each invoice card.
 */
@Composable
fun ReportScreen(
    onLoadSummary: suspend (String, String, Int, Int) -> ReportSummaryUi,
    onOpenInvoicePdf: suspend (String) -> File,
) {
    val i18n = LocalBelteRixI18n.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    // "Today" is computed in this fixed zone whatever the device zone, and it is remembered, so it
    // stays the same for as long as the composition lives.
    val reportZone = remember { ZoneId.of("Asia/Dhaka") }
    val datePattern = remember { DateTimeFormatter.ISO_LOCAL_DATE }
    val today = remember { LocalDate.now(reportZone) }
    val selectedPreset = remember { mutableStateOf(ReportRangePreset.TODAY) }
    var reportState by remember { mutableStateOf<ReportLoadState>(ReportLoadState.Loading) }
    // Keys combine preset name, range and page; this code only ever adds entries, so revisiting a
    // page can show data at once.
    var reportCache by remember { mutableStateOf<Map<String, ReportSummaryUi>>(emptyMap()) }
    // The custom range defaults to the current month so far, for example the 1st to the 17th when
    // today is the 17th.
    val customFrom = remember { mutableStateOf(today.withDayOfMonth(1)) }
    val customTo = remember { mutableStateOf(today) }
    val page = remember { mutableIntStateOf(1) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val invoiceOpenError = remember { mutableStateOf<String?>(null) }

    // The effect restarts on preset, page or refreshKey only; customFrom and customTo are not
    // keys, so generate bumps refreshKey to trigger a reload. A restart cancels any load
    // still in flight.
    LaunchedEffect(selectedPreset.value, page.intValue, refreshKey.intValue) {
        val (fromDate, toDate) = presetRange(today, customFrom.value, customTo.value, selectedPreset.value)
        // An inverted custom range skips the load entirely, so whatever state was last shown stays
        // on screen.
        if (toDate.isBefore(fromDate)) return@LaunchedEffect

        val from = fromDate.format(datePattern)
        val to = toDate.format(datePattern)
        val limit = 50
        // For example "WEEKLY:<from>:<to>:2". Including the preset name keeps a CUSTOM range apart
        // from an identical preset range.
        val cacheKey = "${selectedPreset.value.name}:$from:$to:${page.intValue}"
        val cached = reportCache[cacheKey]
        // With a cached entry the old data stays visible while the fresh load runs; only an
        // uncached key shows the spinner.
        reportState = cached?.let(ReportLoadState::Success) ?: ReportLoadState.Loading
        val result = runCatching { onLoadSummary(from, to, page.intValue, limit) }
        reportState = if (result.isSuccess) {
            val summary = result.getOrThrow()
            reportCache = reportCache + (cacheKey to summary)
            ReportLoadState.Success(summary)
        } else {
            // A failed load keeps cached data if any exists; otherwise it shows the exception
            // message, or the fixed text when the message is null.
            cached?.let(ReportLoadState::Success)
                ?: ReportLoadState.Error(result.exceptionOrNull()?.message ?: "Report unavailable")
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            with(ReportTitleContent(i18n, colorScheme)) { invoke() }
        }
        item {
            with(ReportScreenPresetRow(i18n, selectedPreset, page, colors, colorScheme)) { invoke() }
        }
        // The banner is added as an item only while an invoice-open error message is set.
        invoiceOpenError.value?.let { message ->
            item {
                InvoiceOpenErrorBanner(colorScheme, i18n, message, ReportScreenDismissError(invoiceOpenError))
            }
        }
        when (val state = reportState) {
            is ReportLoadState.Loading -> item { LoadingIndicator(i18n, colorScheme) }
            // Retry keeps the inputs; bumping the key only reruns the load.
            is ReportLoadState.Error -> item { ReportErrorCard(colorScheme, i18n, state, refreshKey) }
            is ReportLoadState.Success -> {
                item {
                    ReportTotalsRow(i18n, state)
                }
                item {
                    // Paging arithmetic: with limit 50 and total 120, page 2 gives 100 < 120 so
                    // Next is enabled, and page 3 gives 150 ≥ 120 so it is not.
                    val canPrevious = state.data.page > 1
                    val canNext = state.data.page * state.data.limit < state.data.total
                    with(ReportScreenPageCard(colorScheme, i18n, state, canPrevious, page, refreshKey, canNext)) { invoke() }
                }
                // The empty card appears in place of invoice rows; the items call below then has a
                // count of zero.
                if (state.data.invoices.isEmpty()) {
                    item { with(ReportScreenEmptyCard(colorScheme, i18n)) { invoke() } }
                }
                val invoices = state.data.invoices
                items(
                    count = invoices.size,
                    key = ReportScreenItemsKey(ReportScreenInvoiceKey, invoices),
                    contentType = ReportInvoiceContentTypeByIndex(ReportScreenItemsContentType, invoices),
                ) { index ->
                    with(ReportInvoiceCard(invoices, colorScheme, i18n, scope, onOpenInvoicePdf, context, invoiceOpenError)) {
                        invoke(index)
                    }
                }
            }
        }
        item {
            // Generate resets page to 1, so a new range never opens on a page past its end.
            with(ReportCustomRangeCard(colorScheme, i18n, selectedPreset, page, refreshKey, customFrom, context, datePattern, customTo)) {
                invoke()
            }
        }
    }
}

/**
 * WEEKLY spans seven days including today (today minus 6 through today), and MONTHLY runs from the
 * 1st of the current month to today. CUSTOM returns the user's dates unchecked; the caller rejects
 * an inverted pair.
 */
private fun presetRange(
    today: LocalDate,
    customFrom: LocalDate,
    customTo: LocalDate,
    preset: ReportRangePreset,
): Pair<LocalDate, LocalDate> = when (preset) {
    ReportRangePreset.TODAY -> today to today
    ReportRangePreset.WEEKLY -> today.minusDays(6) to today
    ReportRangePreset.MONTHLY -> today.withDayOfMonth(1) to today
    ReportRangePreset.CUSTOM -> customFrom to customTo
}

/**
 * DatePickerDialog counts months from 0, so one is subtracted going in and added back in the
 * callback; March is monthValue 3 but is passed as 2.
 */
internal fun launchDatePicker(context: Context, currentDate: LocalDate, onPicked: (LocalDate) -> Unit) {
    val picker = DatePickerDialog(
        context,
        { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
        currentDate.year,
        currentDate.monthValue - 1,
        currentDate.dayOfMonth,
    )
    picker.show()
}

/**
 * Shows a muted label above a bold value on a surface card; the modifier lets the caller size it,
 * for example with a weight inside a Row.
 */
@Composable
internal fun ReportStatCard(label: String, value: String, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = label, color = colorScheme.onSurfaceVariant)
            Text(
                text = value,
                color = colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

internal fun openInvoicePdf(context: Context, i18n: BelteRixI18n, file: File) {
    // The authority must match a FileProvider declared as the package name plus ".fileprovider",
    // and the file must lie under a path that provider exposes, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // The read grant lets the chosen viewer open the content URI without any storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A chooser is always shown, titled with the localized "view invoice" text, rather than
    // opening a default PDF app directly.
    context.startActivity(Intent.createChooser(view, i18n.t("report.viewInvoice")))
}

/** Shows why an invoice PDF did not open, until dismissed. */
@Composable
private fun InvoiceOpenErrorBanner(
    scheme: ColorScheme,
    i18n: BelteRixI18n,
    message: String,
    onDismiss: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.errorContainer),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the message all the width left over, so the dismiss button stays
            // pinned at the end of the row.
            Text(text = message, color = scheme.onErrorContainer, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) {
                with(ReportScreenDismissLabel(i18n)) { invoke() }
            }
        }
    }
}

/**
 * A small spinner beside localized loading text, shown while no cached data exists for the current
 * key.
 */
@Composable
private fun LoadingIndicator(i18n: BelteRixI18n, scheme: ColorScheme) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        Text(text = i18n.t("report.loading"), color = scheme.onSurfaceVariant)
    }
}
