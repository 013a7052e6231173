/*
 * Compose input fields for picking preset text, plus string helpers that treat a field's value as
 * tokens separated by ';' or ',' followed by an unfinished trailing query. The caller owns the
 * value; each field sends edits back through onValueChange and redraws from the new string.
 * PresetDropdownField shows a plain text box with a filtered list that opens on focus or typing.
 * SearchablePresetField adds group filter chips, removable chips for committed tokens, and up to
 * eight matching suggestions. Both fields rely on the helpers below to parse, append and remove
 * tokens.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.LocalBelteRixI18n
import java.util.Locale

/**
 * Uses the key, or the label when the key is blank, lowercased with Locale.ROOT, and takes the
 * first substring rule that matches. For example, "likely_issues" maps to activeWork.likelyIssues,
 * while "common_suggestions" hits the "common" rule before "suggest". Anything unmatched shows the
 * group's own label.
 */
private fun localizedPresetGroupLabel(group: PresetSuggestionGroupUi, i18n: BelteRixI18n): String {
    val semanticKey = group.key.ifBlank { group.label }.lowercase(Locale.ROOT)
    return when {
        semanticKey.contains("common") || semanticKey.contains("complaint") -> i18n.t("register.commonComplaints")
        semanticKey.contains("likely") || semanticKey.contains("issue") -> i18n.t("activeWork.likelyIssues")
        semanticKey.contains("suggest") -> i18n.t("common.suggestions")
        else -> group.label
    }
}

/**
 * Keeps the open state locally while the caller keeps the text. By default, choosing a suggestion
 * replaces the whole value with it rather than appending.
 */
@Composable
internal fun PresetDropdownField(
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    label: String,
    placeholder: String? = null,
    normalizeInput: (String) -> String = { it },
    onSuggestionSelected: (String) -> Unit = { onValueChange(it) }
) {
    var expanded by remember { mutableStateOf(false) }
    // Trims entries, drops blanks and removes case-insensitive duplicates, keeping the first
    // spelling: ["Noise ", "noise", ""] becomes ["Noise"].
    val normalizedSuggestions = remember(suggestions) {
        suggestions
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }
    // A blank query or an exact case-insensitive match shows the full list, so the list stays open
    // after a pick. Otherwise it shows substring matches, or the full list when none match: "brak"
    // keeps "Brake squeal", while "xyz" shows everything.
    val filteredSuggestions = remember(value, normalizedSuggestions) {
        val query = value.trim()
        val hasExactMatch = normalizedSuggestions.any { it.equals(query, ignoreCase = true) }
        when {
            query.isBlank() || hasExactMatch -> normalizedSuggestions
            else -> normalizedSuggestions.filter { it.contains(query, ignoreCase = true) }.ifEmpty { normalizedSuggestions }
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(normalizeInput(it))
                expanded = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { if (it.isFocused) expanded = true },
            label = { androidx.compose.material3.Text(label) },
            placeholder = placeholder?.let { { androidx.compose.material3.Text(it) } },
            singleLine = true
        )
        // Only a click on a suggestion sets expanded back to false; losing focus leaves it as is.
        if (expanded && filteredSuggestions.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            ) {
                // The height cap makes long lists scroll inside the surface instead of pushing the
                // layout down.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                ) {
                    itemsIndexed(filteredSuggestions) { index, suggestion ->
                        androidx.compose.material3.Text(
                            text = suggestion,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Sends the choice before collapsing, so the new value and the
                                    // closed state arrive in the same recomposition.
                                    onSuggestionSelected(suggestion)
                                    expanded = false
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // Draws dividers only between rows, never after the last one.
                        if (index != filteredSuggestions.lastIndex) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits on both separators, trims, and drops empty pieces: "a; ,b ," becomes ["a", "b"]. Newlines
 * are not separators.
 */
internal fun parsePresetTokens(value: String): List<String> =
    value.split(';', ',').map { it.trim() }.filter { it.isNotBlank() }

/**
 * The last token counts as committed only when the text, ignoring trailing whitespace, ends with a
 * separator. "Noise; Vibr" gives ["Noise"], while "Noise; Vibr; " gives ["Noise", "Vibr"].
 */
internal fun committedPresetTokens(value: String): List<String> {
    val tokens = parsePresetTokens(value)
    val activeQuery = activePresetQuery(value).trim()
    val endsWithSeparator = value.trimEnd().endsWith(';') || value.trimEnd().endsWith(',')
    if (tokens.isEmpty()) return emptyList()
    return if (!endsWithSeparator && activeQuery.isNotBlank()) tokens.dropLast(1) else tokens
}

/**
 * Newlines become spaces one-for-one, so separator indexes are unchanged. The result is the text
 * after the last ';' or ',' with leading space removed: "a, b; c" gives "c", and "a;" gives "".
 */
internal fun activePresetQuery(value: String): String {
    val normalized = value.replace('\n', ' ')
    val lastSeparator = maxOf(normalized.lastIndexOf(';'), normalized.lastIndexOf(','))
    return if (lastSeparator < 0) normalized.trimStart() else normalized.substring(lastSeparator + 1).trimStart()
}

/**
 * A blank preset returns the text unchanged. Otherwise the result ends with "; ", ready for the
 * next query. For example, "Noise; vib" plus "Vibration" gives "Noise; Vibration; ".
 */
internal fun appendPresetText(current: String, preset: String): String {
    val clean = preset.trim()
    if (clean.isBlank()) return current
    // An unfinished trailing token is the query being replaced by the preset.
    var committed = parsePresetTokens(current)
    if (activePresetQuery(current).trim().isNotBlank()) committed = committed.dropLast(1)
    // A preset that is already committed is not added again. For example, "Noise; noise" with
    // preset "noise" drops the trailing query and returns "Noise; ".
    if (committed.any { it.equals(clean, ignoreCase = true) }) {
        return (if (committed.isEmpty()) clean else committed.joinToString("; ")) + "; "
    }
    return (committed + clean).joinToString("; ") + "; "
}

/**
 * Drops every token equal to target ignoring case, including a trailing query that matches. The
 * remaining committed tokens are joined with "; " and end with "; ", followed by any unfinished
 * query that remains.
 */
internal fun removePresetText(current: String, target: String): String {
    // The trailing query survives unless it is itself the target. For example, "Noise; Vibration;
    // vib" with target "noise" gives "Vibration; vib".
    val query = activePresetQuery(current).trim().takeUnless { it.equals(target, ignoreCase = true) }.orEmpty()
    val kept = committedPresetTokens(current).filterNot { it.equals(target, ignoreCase = true) }
    return (if (kept.isEmpty()) "" else kept.joinToString("; ") + "; ") + query
}

// A trailing space commits the typed query when it exactly matches a known label.
internal fun normalizePresetDraftOnTyping(current: String, items: List<PresetSuggestionItemUi>): String {
    // Trailing space is trimmed before appending, so it never becomes part of the token. The
    // item's own spelling wins: "Noise; squeal " with item "Squeal" becomes "Noise; Squeal; ".
    if (!current.endsWith(" ")) return current
    val query = activePresetQuery(current).trim()
    if (query.isBlank()) return current
    val exact = items.firstOrNull { it.label.trim().equals(query, ignoreCase = true) } ?: return current
    return appendPresetText(current.trimEnd(), exact.label)
}

/**
 * Collects labels from groups whose key is listed, in group order, removing only exact duplicate
 * strings.
 */
internal fun presetGroupLabels(groups: List<PresetSuggestionGroupUi>, keys: Set<String>): List<String> =
    groups.filter { it.key in keys }.flatMap { it.items.map(PresetSuggestionItemUi::label) }.distinct()

/**
 * Removes duplicates by source, id and label together, comparing case-sensitively.
 */
internal fun presetGroupItems(groups: List<PresetSuggestionGroupUi>, keys: Set<String>): List<PresetSuggestionItemUi> =
    groups.filter { it.key in keys }.flatMap { it.items }.distinctBy { "${it.source}:${it.id}:${it.label}" }

/**
 * Builds a multi-group suggestion picker over a token list. By default, choosing an item appends
 * it through appendPresetText, replacing any unfinished query.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun SearchablePresetField(
    value: String,
    onValueChange: (String) -> Unit,
    groups: List<PresetSuggestionGroupUi> = emptyList(),
    suggestions: List<String> = emptyList(),
    label: String,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    allowedGroupKeys: Set<String> = emptySet(),
    onSuggestionChosen: (PresetSuggestionItemUi) -> Unit = { item -> onValueChange(appendPresetText(value, item.label)) },
) {
    val i18n = LocalBelteRixI18n.current
    // Keys on the translated "common.suggestions" text, so a language change rebuilds the fallback
    // group label.
    val resolvedGroups = remember(groups, suggestions, allowedGroupKeys, i18n.t("common.suggestions")) {
        // Wraps plain suggestions in a single fallback group only when no groups are given. Ids
        // get non-alphanumeric runs replaced, so index 0 "Brake Noise!" gets
        // "fallback_0_brake_noise_".
        val base = groups.ifEmpty {
            listOf(
                PresetSuggestionGroupUi(
                    key = "suggestions",
                    label = i18n.t("common.suggestions"),
                    display = "list",
                    priority = 1,
                    items = suggestions.mapIndexed { index, label ->
                        PresetSuggestionItemUi(
                            id = "fallback_${index}_${label.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_")}",
                            label = label,
                            type = "complaint",
                            domains = emptyList(),
                            source = "seed",
                            weight = 1.0,
                        )
                    },
                ),
            )
        }
        // An empty allowedGroupKeys set allows every group. Groups with no items are dropped in
        // either case.
        base.filter { allowedGroupKeys.isEmpty() || it.key in allowedGroupKeys }.filter { it.items.isNotEmpty() }
    }
    // Resets to the first group whenever the resolved groups change, or to "" when there are none.
    var activeGroupKey by remember(resolvedGroups) { mutableStateOf(resolvedGroups.firstOrNull()?.key.orEmpty()) }
    // Reselects the first group if the active key no longer exists, for example after the allowed
    // keys narrow.
    LaunchedEffect(resolvedGroups, activeGroupKey) {
        if (resolvedGroups.none { it.key == activeGroupKey }) activeGroupKey = resolvedGroups.firstOrNull()?.key.orEmpty()
    }
    val committedTokens = remember(value) { committedPresetTokens(value) }
    // Gathers items from every group, not only the active one, so typing a trailing space can
    // commit an exact match from any group.
    val availableItems = remember(resolvedGroups) {
        resolvedGroups.flatMap { it.items }.distinctBy { "${it.source}:${it.id}:${it.label.lowercase(Locale.ROOT)}" }
    }
    // Falls back to the first group's items, then to all items, when the active key matches no
    // group.
    val activeItems = remember(activeGroupKey, resolvedGroups, availableItems) {
        resolvedGroups.firstOrNull { it.key == activeGroupKey }?.items
            ?: resolvedGroups.firstOrNull()?.items
            ?: availableItems
    }
    // Hides labels already committed, comparing trimmed and lowercased text, then matches the
    // query as a substring and keeps at most 8 items. Unlike the dropdown field, no match yields
    // an empty list.
    val filteredItems = remember(value, activeItems, committedTokens) {
        val query = activePresetQuery(value).trim()
        val committedLower = committedTokens.map { it.lowercase(Locale.ROOT) }.toSet()
        activeItems
            .filterNot { it.label.trim().lowercase(Locale.ROOT) in committedLower }
            .let {
                when {
                    it.isEmpty() -> emptyList()
                    query.isBlank() -> it.take(8)
                    else -> it.filter { item -> item.label.contains(query, ignoreCase = true) }.take(8)
                }
            }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Shows group chips only when there is more than one group to switch between.
        if (resolvedGroups.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
            ) {
                resolvedGroups.forEach { group ->
                    FilterChip(
                        selected = group.key == activeGroupKey,
                        onClick = { activeGroupKey = group.key },
                        label = { androidx.compose.material3.Text(localizedPresetGroupLabel(group, i18n)) },
                        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp)
                    )
                }
            }
        }
        // Tapping a chip removes every case-insensitive copy of that token while keeping the
        // unfinished query.
        if (committedTokens.isNotEmpty()) {
            FlowRow(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                committedTokens.forEach { token ->
                    InputChip(
                        selected = true,
                        onClick = { onValueChange(removePresetText(value, token)) },
                        label = { androidx.compose.material3.Text(token) },
                        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp)
                    )
                }
            }
        }
        // Passes every edit through normalizePresetDraftOnTyping, so typing a space after an exact
        // label commits it.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(normalizePresetDraftOnTyping(it, availableItems)) },
            modifier = Modifier.fillMaxWidth(),
            label = { androidx.compose.material3.Text(label) },
            placeholder = placeholder?.let { { androidx.compose.material3.Text(it) } },
            singleLine = singleLine,
            minLines = minLines,
        )
        // Has no open or closed state; the list shows whenever any item matches.
        if (filteredItems.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            ) {
                // Uses a plain Column, since the list never holds more than eight rows.
                Column(modifier = Modifier.fillMaxWidth()) {
                    filteredItems.forEachIndexed { index, item ->
                        androidx.compose.material3.Text(
                            text = item.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSuggestionChosen(item) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        if (index != filteredItems.lastIndex) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                            )
                        }
                    }
                }
            }
        }
    }
}
