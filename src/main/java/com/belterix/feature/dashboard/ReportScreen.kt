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
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import com.belterix.ui.theme.BelteRixExtendedColors
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
    // Report dates use this fixed zone rather than the device zone.
    val reportZone = remember { ZoneId.of("Asia/Dhaka") }
    val datePattern = remember { DateTimeFormatter.ISO_LOCAL_DATE }
    // This is computed once per composition, so the presets keep the same day across midnight
    // until the screen is recreated.
    val today = remember { LocalDate.now(reportZone) }
    var selectedPreset by remember { mutableStateOf(ReportRangePreset.TODAY) }
    var reportState by remember { mutableStateOf<ReportLoadState>(ReportLoadState.Loading) }
    var reportCache by remember { mutableStateOf<Map<String, ReportSummaryUi>>(emptyMap()) }
    // The custom range starts out as the first of this month through today, the same span as
    // MONTHLY.
    var customFrom by remember { mutableStateOf(today.withDayOfMonth(1)) }
    var customTo by remember { mutableStateOf(today) }
    var page by remember { mutableIntStateOf(1) }
    var refreshKey by remember { mutableIntStateOf(0) }
    var invoiceOpenError by remember { mutableStateOf<String?>(null) }

    // The effect restarts on preset, page or refreshKey only; customFrom and customTo are not
    // keys, so their callbacks bump refreshKey to trigger a reload. A restart cancels any load
    // still in flight.
    LaunchedEffect(selectedPreset, page, refreshKey) {
        val (fromDate, toDate) = presetRange(today, customFrom, customTo, selectedPreset)
        // An inverted custom range loads nothing and leaves the previous state on screen, so no
        // error is shown.
        if (toDate.isBefore(fromDate)) return@LaunchedEffect

        val from = fromDate.format(datePattern)
        val to = toDate.format(datePattern)
        val limit = 50
        val cacheKey = "${selectedPreset.name}:$from:$to:$page"
        val cached = reportCache[cacheKey]
        // A cached page shows at once while it is fetched again; the key covers preset, both dates
        // and page, so different ranges never share an entry.
        reportState = cached?.let(ReportLoadState::Success) ?: ReportLoadState.Loading
        val result = runCatching { onLoadSummary(from, to, page, limit) }
        reportState = if (result.isSuccess) {
            val summary = result.getOrThrow()
            reportCache = reportCache + (cacheKey to summary)
            ReportLoadState.Success(summary)
        } else {
            // A failed reload keeps cached data instead of replacing it with an error; the error
            // card appears only when nothing was cached.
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
            ReportFilters(i18n, colorScheme, selectedPreset, page, colors)
        }
        invoiceOpenError?.let { message ->
            item {
                InvoiceOpenErrorBanner(colorScheme, i18n, message) { invoiceOpenError = null }
            }
        }
        when (val state = reportState) {
            is ReportLoadState.Loading -> item { LoadingIndicator(i18n, colorScheme) }
            is ReportLoadState.Error -> item {
                ErrorCard(colorScheme, i18n, state) {
                    // The inputs stay the same; bumping the key only reruns the load.
                    refreshKey += 1
                }
            }
            is ReportLoadState.Success -> {
                item {
                    ReportTotalsRow(i18n, state)
                }
                item {
                    val canPrevious = state.data.page > 1
                    // Example: with limit 50 and total 120, page 2 can go on (100 < 120) but page
                    // 3 cannot (150 >= 120).
                    val canNext = state.data.page * state.data.limit < state.data.total
                    Pagination(
                        colorScheme = colorScheme,
                        i18n = i18n,
                        state = state,
                        canPrevious = canPrevious,
                        onPrevious = { page -= 1 },
                        onRetry = { refreshKey += 1 },
                        canNext = canNext,
                        onNext = { page += 1 },
                    )
                }
                if (state.data.invoices.isEmpty()) {
                    item { with(ReportScreenEmptyCard(colorScheme, i18n)) { invoke() } }
                }
                items(state.data.invoices, key = { row -> ReportScreenInvoiceKey(row) }) { row ->
                    InvoiceRow(
                        row = row,
                        colorScheme = colorScheme,
                        i18n = i18n,
                        scope = scope,
                        onOpenInvoicePdf = onOpenInvoicePdf,
                        context = context,
                        onOpenError = { invoiceOpenError = it },
                    )
                }
            }
        }
        item {
            // Every range change resets page to 1, so a new range never opens on a page past its
            // end.
            DateRangeControls(
                colorScheme = colorScheme,
                i18n = i18n,
                selectedPreset = selectedPreset,
                customFrom = customFrom,
                customTo = customTo,
                context = context,
                datePattern = datePattern,
                onPresetChange = {
                    selectedPreset = it
                    page = 1
                },
                onCustomFromChange = {
                    customFrom = it
                    page = 1
                    refreshKey += 1
                },
                onCustomToChange = {
                    customTo = it
                    page = 1
                    refreshKey += 1
                },
            )
        }
    }
}

private fun presetRange(
    today: LocalDate,
    customFrom: LocalDate,
    customTo: LocalDate,
    preset: ReportRangePreset,
): Pair<LocalDate, LocalDate> = when (preset) {
    ReportRangePreset.TODAY -> today to today
    // This covers seven days, counting today.
    ReportRangePreset.WEEKLY -> today.minusDays(6) to today
    ReportRangePreset.MONTHLY -> today.withDayOfMonth(1) to today
    ReportRangePreset.CUSTOM -> customFrom to customTo
}

private fun launchDatePicker(context: Context, currentDate: LocalDate, onPicked: (LocalDate) -> Unit) {
    val picker = DatePickerDialog(
        context,
        { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
        currentDate.year,
        currentDate.monthValue - 1,
        currentDate.dayOfMonth,
    )
    picker.show()
}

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
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // Without this grant the chosen viewer cannot read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(view, i18n.t("report.viewInvoice")))
}

/** The range and page the list below shows; the controls that change them are further down. */
@Composable
private fun ReportFilters(
    i18n: BelteRixI18n,
    scheme: ColorScheme,
    selectedPreset: ReportRangePreset,
    page: Int,
    extras: BelteRixExtendedColors,
) {
    val rangeLabel = when (selectedPreset) {
        ReportRangePreset.TODAY -> i18n.t("report.today")
        ReportRangePreset.WEEKLY -> i18n.t("report.weekly")
        ReportRangePreset.MONTHLY -> i18n.t("report.monthly")
        ReportRangePreset.CUSTOM -> i18n.t("report.customRange")
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected range carries the same warning tint at 16% alpha as a selected preset button.
        Text(
            text = rangeLabel,
            color = scheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(extras.warning.copy(alpha = 0.16f), RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
        Text(
            text = i18n.t("report.page", vars = mapOf("page" to page.toString())),
            color = scheme.onSurfaceVariant,
        )
    }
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
            Text(text = message, color = scheme.onErrorContainer, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) {
                with(ReportScreenDismissLabel(i18n)) { invoke() }
            }
        }
    }
}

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

/** Shown only when a load failed with nothing cached; retry reruns the same load. */
@Composable
private fun ErrorCard(
    scheme: ColorScheme,
    i18n: BelteRixI18n,
    state: ReportLoadState.Error,
    onRetry: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.errorContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = i18n.t("report.unavailable"),
                color = scheme.onErrorContainer,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = state.message, color = scheme.onErrorContainer)
            Button(onClick = onRetry) { Text(i18n.t("common.retry")) }
        }
    }
}

/**
 * Page label, the total and the previous and next buttons. Like the page card, a page change also
 * asks for a fresh load of that page.
 */
@Composable
private fun Pagination(
    colorScheme: ColorScheme,
    i18n: BelteRixI18n,
    state: ReportLoadState.Success,
    canPrevious: Boolean,
    onPrevious: () -> Unit,
    onRetry: () -> Unit,
    canNext: Boolean,
    onNext: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                i18n.t("report.page", vars = mapOf("page" to state.data.page.toString())),
                fontWeight = FontWeight.SemiBold,
                color = colorScheme.onSurface,
            )
            Text("${state.data.total} invoices found in this range", color = colorScheme.onSurfaceVariant)
            // Both buttons take weight 1f, so they split the row width equally.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = {
                        onPrevious()
                        onRetry()
                    },
                    enabled = canPrevious,
                    modifier = Modifier.weight(1f),
                ) { Text(i18n.t("report.previous")) }
                Button(
                    onClick = {
                        onNext()
                        onRetry()
                    },
                    enabled = canNext,
                    modifier = Modifier.weight(1f),
                ) { Text(i18n.t("report.next")) }
            }
        }
    }
}

/** One invoice of the report list as a full-width rounded card. */
@Composable
private fun InvoiceRow(
    row: ReportInvoiceUi,
    colorScheme: ColorScheme,
    i18n: BelteRixI18n,
    scope: CoroutineScope,
    onOpenInvoicePdf: suspend (String) -> File,
    context: Context,
    onOpenError: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
    ) {
        with(ReportInvoiceCardContent(row, i18n, colorScheme, scope, onOpenInvoicePdf, context, onOpenError)) {
            invoke()
        }
    }
}

/**
 * Preset buttons and the custom range. The date pickers change one bound each; generate switches
 * to the custom range.
 */
@Composable
private fun DateRangeControls(
    colorScheme: ColorScheme,
    i18n: BelteRixI18n,
    selectedPreset: ReportRangePreset,
    customFrom: LocalDate,
    customTo: LocalDate,
    context: Context,
    datePattern: DateTimeFormatter,
    onPresetChange: (ReportRangePreset) -> Unit,
    onCustomFromChange: (LocalDate) -> Unit,
    onCustomToChange: (LocalDate) -> Unit,
) {
    val extras = BelteRixThemeExtras.colors
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                listOf(
                    ReportRangePreset.TODAY to i18n.t("report.today"),
                    ReportRangePreset.WEEKLY to i18n.t("report.weekly"),
                    ReportRangePreset.MONTHLY to i18n.t("report.monthly"),
                ).forEach { (preset, label) ->
                    OutlinedButton(
                        onClick = { onPresetChange(preset) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selectedPreset == preset) {
                                extras.warning.copy(alpha = 0.16f)
                            } else {
                                colorScheme.surface
                            },
                        ),
                    ) { Text(label) }
                }
            }
            Text(
                text = i18n.t("report.customRange"),
                color = colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(
                    onClick = { launchDatePicker(context, customFrom, onCustomFromChange) },
                    modifier = Modifier.weight(1f),
                ) { Text(customFrom.format(datePattern)) }
                OutlinedButton(
                    onClick = { launchDatePicker(context, customTo, onCustomToChange) },
                    modifier = Modifier.weight(1f),
                ) { Text(customTo.format(datePattern)) }
            }
            Button(
                onClick = { onPresetChange(ReportRangePreset.CUSTOM) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(i18n.t("report.generate")) }
        }
    }
}
