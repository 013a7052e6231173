/*
 * Shows an audit feed of voice logs that can be searched and filtered, and that loads more pages
 * on request. The status and risk filters are sent to `onLoadPage` through `load`. The search text
 * only narrows the logs already loaded. Every change to a filter reloads from the first page. The
 * Load more button appends the next page using the cursor saved by the last successful load. All
 * list, cursor, loading and error state sits in remembered `MutableState` holders. The first-page
 * effect and the button's click handler (built by `LaunchLoad`) receive the same holders, so both
 * update the same list.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.domain.voice.VoiceLogsPage
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * "ALL" in either list is turned into null by `load`, so it means "no filter" and is never sent to
 * the server. Every other option string is passed to `onLoadPage` exactly as written.
 */
internal val statusFilters = listOf("ALL", "EXECUTED", "FAILED", "AWAITING_CONFIRMATION", "DENIED")
internal val riskFilters = listOf("ALL", "LOW", "MEDIUM", "HIGH")

@Composable
fun VoiceLogsScreen(
    voiceLogs: List<VoiceLogSummary>,
    onLoadPage: suspend (status: String?, risk: String?, before: String?) -> VoiceLogsPage,
) {
    // The search text is matched only against logs already in `remoteLogs` and is never sent to
    // `onLoadPage`.
    val query = remember { mutableStateOf("") }
    val statusFilter = remember { mutableStateOf("ALL") }
    val riskFilter = remember { mutableStateOf("ALL") }
    // A new list from the caller replaces whatever pages were loaded. The
    // filter effect below still reloads on first composition.
    val remoteLogs = remember { mutableStateOf(voiceLogs) }
    LaunchedEffect(voiceLogs) { remoteLogs.value = voiceLogs }
    // Both `hasMore` and `nextBefore` are copied from the last successful page. `nextBefore` is
    // the cursor that an appending load passes as `before`.
    val hasMore = remember { mutableStateOf(false) }
    val nextBefore = remember { mutableStateOf<String?>(null) }
    // While this is true the Load more button is disabled, so two appending loads cannot run at
    // once from the button.
    val isLoading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on both filter values, so changing either one cancels any running effect and starts a
    // reset load. That load drops the cursor and replaces the whole list.
    LaunchedEffect(statusFilter.value, riskFilter.value) {
        load(isLoading, loadError, onLoadPage, statusFilter, riskFilter, nextBefore, remoteLogs, hasMore, reset = true)
    }

    // Recomputed only when the loaded list or the query changes. Transcript, intent and status
    // label are joined with spaces and compared in lowercase. For example, " Fail " becomes "fail"
    // and matches a log whose status is FAILED, because `statusLabel` gives "Failed". A query can
    // also match across the joined fields.
    val filtered = remember(remoteLogs.value, query.value) {
        val normalized = query.value.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) remoteLogs.value else remoteLogs.value.filter { log ->
            listOf(log.transcript, log.interpretedIntent.orEmpty(), statusLabel(log.executionStatus))
                .joinToString(" ")
                .lowercase(Locale.ROOT)
                .contains(normalized)
        }
    }

    // These counts come from `filtered`, so they follow the search text as well as the server-side
    // filters.
    val executedCount = filtered.count { it.executionStatus.equals("EXECUTED", ignoreCase = true) }
    // DENIED is counted together with FAILED in the "Failed" tile and in the summary text.
    val failedCount = filtered.count {
        it.executionStatus.equals("FAILED", ignoreCase = true) ||
            it.executionStatus.equals("DENIED", ignoreCase = true)
    }
    // A null risk level is treated as LOW, the same default `riskLabel` uses, so it never counts
    // as high risk.
    val highRiskCount = filtered.count { (it.riskLevel ?: "LOW").equals("HIGH", ignoreCase = true) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                text = "Voice ledger",
                style = MaterialTheme.typography.headlineMedium,
                fontFamily = FontFamily.Serif,
            )
            Text(
                text = "Track new versus corrected transactions, execution outcomes, and parsing confidence.",
                color = Color(0xFF6B7280),
            )
        }

        item {
            with(remember(query) { VoiceLogsSearchField(query) }) { invoke() }
        }

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                MetricTile(label = "Executed", value = executedCount.toString(), modifier = Modifier.weight(1f))
                MetricTile(label = "Failed", value = failedCount.toString(), modifier = Modifier.weight(1f))
                // Unlike the other tiles, this one counts every loaded log, across all appended
                // pages, without the search applied.
                MetricTile(label = "All", value = remoteLogs.value.size.toString(), modifier = Modifier.weight(1f))
            }
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AttentionChip(label = "High risk", count = highRiskCount)
                AttentionChip(label = "Visible", count = filtered.size)
            }
        }

        item {
            // Only the first matching branch is used. An empty `filtered` has both counts at zero,
            // so it always reaches the "No logs match" branch.
            val summary = when {
                failedCount > 0 && highRiskCount > 0 -> "$failedCount failed/denied and $highRiskCount high-risk entries need review in this view."
                failedCount > 0 -> "$failedCount failed or denied entries are visible in the current filters."
                highRiskCount > 0 -> "$highRiskCount high-risk entries are visible in the current filters."
                filtered.isEmpty() -> "No logs match the current query."
                else -> "No failed or high-risk entries are visible right now."
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Text(
                    text = summary,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        item { StatusFilterItem(statusFilter) }

        item { RiskFilterItem(riskFilter) }

        // `load` clears the error when it starts, so this row disappears as soon as a retry
        // begins.
        if (loadError.value != null) {
            item { LoadErrorItem(loadError) }
        }

        // This card also appears when logs are loaded but the search hides all of them.
        if (filtered.isEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("No voice logs yet", style = MaterialTheme.typography.titleMedium)
                        Text("Create a transaction from the compose screen to populate this audit feed.", color = Color(0xFF6B7280))
                    }
                }
            }
        }

        items(filtered, key = VoiceLogIdKey) { log -> VoiceLogItem(log = log) }

        // Shown only when the last successful page reported more results. A failed reset sets
        // `hasMore` to false, which hides the button.
        if (hasMore.value) {
            item {
                TextButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    onClick = remember(coroutineScope, onLoadPage) {
                        LaunchLoad(coroutineScope, isLoading, loadError, onLoadPage, statusFilter, riskFilter, nextBefore, remoteLogs, hasMore)
                    },
                ) {
                    with(remember(isLoading) { LoadMoreLabel(isLoading) }) { invoke() }
                }
            }
        }
    }
}

/**
 * A reset load replaces the list; otherwise the next page is appended using the cursor. The
 * holders, not their values, are passed, so the filters are read when the load runs.
 */
internal suspend fun load(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    onLoadPage: suspend (String?, String?, String?) -> VoiceLogsPage,
    statusFilter: MutableState<String>,
    riskFilter: MutableState<String>,
    nextBefore: MutableState<String?>,
    remoteLogs: MutableState<List<VoiceLogSummary>>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // `isLoading` is set and the old error is cleared before the suspend call, so the UI shows the
    // new load right away.
    isLoading.value = true
    loadError.value = null
    runCatching {
        // For example, status FAILED, risk ALL, `reset` false and cursor "c1" give
        // `onLoadPage("FAILED", null, "c1")`. A reset always sends a null cursor.
        onLoadPage(
            if (statusFilter.value == "ALL") null else statusFilter.value,
            if (riskFilter.value == "ALL") null else riskFilter.value,
            if (reset) null else nextBefore.value,
        )
    }.onSuccess { page ->
        remoteLogs.value = if (reset) page.items else remoteLogs.value + page.items
        // The new cursor and more-flag replace the old ones even on an append, so the next click
        // continues from this page.
        hasMore.value = page.hasMore
        nextBefore.value = page.nextBefore
    }.onFailure { error ->
        if (error is CancellationException) throw error
        loadError.value = error.message ?: "Failed to load voice logs"
        // A failed append keeps the rows and cursor already loaded. A failed reset empties the
        // list so that rows from the previous filters are not shown under the new ones.
        if (reset) {
            remoteLogs.value = emptyList()
            hasMore.value = false
            nextBefore.value = null
        }
    }
    isLoading.value = false
}

/** One log: its status, intent, risk, time and transcript. */
@Composable
private fun VoiceLogItem(log: VoiceLogSummary) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VoiceLogStatusText(log)
                VoiceLogRiskText(log)
            }
            Text(intentLabel(log.interpretedIntent), style = MaterialTheme.typography.titleSmall)
            Text(log.transcript)
            Text(prettyTimestamp(log.createdAt), color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun MetricTile(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
private fun AttentionChip(label: String, count: Int) {
    // Amber when the count is positive and grey at zero. The first colour fills the background and
    // the second colours the text.
    val tone = if (count > 0) Color(0xFFFEF3C7) to Color(0xFF92400E) else Color(0xFFE2E8F0) to Color(0xFF475569)
    Box(
        modifier = Modifier
            .background(tone.first, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text = "$label: $count",
            color = tone.second,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
internal fun FilterRow(options: List<String>, selected: String, onSelect: (String) -> Unit, label: (String) -> String) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            options.size,
            key = FilterRowKey({ option -> option!! }, options),
            contentType = FilterRowContentType(NullContentType, options),
        ) { index ->
            with(FilterRowItem(options, selected, onSelect, 0, label)) { invoke(index) }
        }
    }
}

/**
 * Matching ignores case, so "executed" becomes "Executed". Unknown statuses are shown exactly as
 * received.
 */
internal fun statusLabel(value: String): String = when (value.uppercase(Locale.ROOT)) {
    "ALL" -> "All"
    "EXECUTED" -> "Executed"
    "FAILED" -> "Failed"
    "DENIED" -> "Denied"
    "AWAITING_CONFIRMATION" -> "Awaiting Confirm"
    else -> value
}

/**
 * Null and unknown values both become "Low". This matches the LOW default used when counting
 * high-risk logs.
 */
internal fun riskLabel(value: String?): String = when ((value ?: "LOW").uppercase(Locale.ROOT)) {
    "ALL" -> "All"
    "LOW" -> "Low"
    "MEDIUM" -> "Medium"
    "HIGH" -> "High"
    else -> "Low"
}

/**
 * For example, "create_transaction" becomes "Create Transaction". Null, empty or whitespace-only
 * input becomes "Not identified".
 */
internal fun intentLabel(intent: String?): String {
    val normalized = intent?.trim().orEmpty()
    if (normalized.isBlank()) return "Not identified"
    return normalized
        .lowercase(Locale.ROOT)
        .split('_')
        .joinToString(" ") { it.replaceFirstChar { ch -> ch.uppercase(Locale.getDefault()) } }
}

/**
 * The time is shown in the string's own offset and is not converted to the device zone. Month
 * names follow the default locale. Any text that does not parse as an ISO offset date-time is
 * returned unchanged.
 */
private fun prettyTimestamp(value: String): String =
    runCatching {
        OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a"))
    }.getOrElse { value }
