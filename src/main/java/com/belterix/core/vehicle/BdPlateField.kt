/*
 * Edits a plate string in two linked ways: a free-text field, and structured parts (city, series,
 * batch, number) set through chips and digit-only fields. The composable keeps its own parts state
 * and the raw typed text. Each edit updates the local state and sends a string up through
 * onValueChange, and the caller's next value comes back in as value. Parts are reparsed from that
 * value only when it differs from what the current parts would produce, and seedValue supplies a
 * dash-joined fallback whenever buildBdPlate returns blank.
 */
package com.belterix.core.vehicle

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * presetsBeforeField only moves both chip rows above or below the text field. showNumericInputs
 * hides the batch and number fields, and showPreview hides the bold line at the bottom.
 */
@Composable
fun BdPlateField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    presetsBeforeField: Boolean = false,
    showNumericInputs: Boolean = true,
    showPreview: Boolean = true,
) {
    // A new value from the caller rebuilds parts from scratch only when it differs from what the
    // local copy would emit, so edits made only to the local copy survive their own round trip.
    var parts by remember { mutableStateOf(parseBdPlateParts(value)) }
    // Raw text last typed in the main field. Only that field's handler sets it, so chip and digit
    // edits never change it.
    var typed by remember { mutableStateOf(value) }
    // Keyed on value, so this runs after each new caller value. It compares against the same
    // build-or-seed expression that the chip and digit handlers emit, so their own emitted string
    // comes back equal and leaves parts unchanged.
    LaunchedEffect(value) {
        if (value != buildBdPlate(parts).ifBlank { seedValue(parts) }) parts = parseBdPlateParts(value)
    }

    fun updateAndEmit(newParts: BdPlateParts) {
        parts = newParts
        val composed = buildBdPlate(newParts)
        onValueChange(if (composed.isNotBlank()) composed else normalizeBdPlate(cleanedFrom(newParts, value)))
    }

    @Composable
    fun CityChips() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each click replaces only the city and keeps series, batch and number. The label
            // lowercases the entry and capitalises its first character, so "ABC" shows as "Abc".
            bdPlateCities.forEach { city ->
                FilterChip(
                    selected = parts.city == city,
                    onClick = {
                        val next = parts.copy(city = city)
                        val composed = buildBdPlate(next)
                        parts = next
                        onValueChange(if (composed.isNotBlank()) composed else seedValue(next))
                    },
                    label = { Text(city.lowercase().replaceFirstChar { it.titlecase() }) },
                )
            }
        }
    }

    @Composable
    fun SeriesChips() {
        // This is read from parts.city on every recomposition, so picking a city changes which
        // series chips appear. A city change does not clear parts.series.
        val allowed = bdPlateSeriesForCity(parts.city)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            allowed.forEach { code ->
                FilterChip(
                    selected = parts.series == code,
                    onClick = {
                        val next = parts.copy(series = code)
                        val composed = buildBdPlate(next)
                        parts = next
                        onValueChange(if (composed.isNotBlank()) composed else seedValue(next))
                    },
                    label = { Text(code) },
                )
            }
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only one of this block and the one after the text field runs, depending on
        // presetsBeforeField.
        if (presetsBeforeField) {
            CityChips()
            SeriesChips()
        }
        // Shows the raw typed text while it normalizes to the caller's value, else the caller's
        // value. Parts are parsed from the raw typed text, while the caller receives the normalized text.
        OutlinedTextField(
            value = if (normalizeBdPlate(typed) == value) typed else value,
            onValueChange = {
                typed = it
                onValueChange(normalizeBdPlate(it))
                parts = parseBdPlateParts(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = true,
        )
        // Default placement: the chip rows sit under the free-text field.
        if (!presetsBeforeField) {
            CityChips()
            SeriesChips()
        }
        // Both fields edit parts directly and emit the composed plate, or the seed form when it is
        // blank. They never touch typed.
        if (showNumericInputs) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Non-digits are dropped and at most two digits are kept, so typing "1a23" stores
                // "12".
                OutlinedTextField(
                    value = parts.batch,
                    onValueChange = {
                        val next = BdPlateParts(
                            city = parts.city,
                            series = parts.series,
                            batch = it.filter { c -> c.isDigit() }.take(2),
                            number = parts.number,
                        )
                        val composed = buildBdPlate(next)
                        parts = next
                        onValueChange(if (composed.isNotBlank()) composed else seedValue(next))
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Batch") },
                    singleLine = true,
                )
                // Non-digits are dropped and at most four digits are kept, so "12-345" stores
                // "1234".
                OutlinedTextField(
                    value = parts.number,
                    onValueChange = {
                        val next = BdPlateParts(
                            city = parts.city,
                            series = parts.series,
                            batch = parts.batch,
                            number = it.filter { c -> c.isDigit() }.take(4),
                        )
                        val composed = buildBdPlate(next)
                        parts = next
                        onValueChange(if (composed.isNotBlank()) composed else seedValue(next))
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Number") },
                    singleLine = true,
                )
            }
        }
        // This uses the same build-or-seed expression as the emitted values, so the preview
        // matches what the caller was last sent from the chips or digit fields.
        val shown = buildBdPlate(parts).ifBlank { seedValue(parts) }
        // Nothing is shown while every part is empty, because both the composed and seed forms are
        // blank then.
        if (showPreview && shown.isNotBlank()) {
            Text(
                text = shown,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

// Dash-joined form of whatever parts are filled in, used when buildBdPlate yields nothing.
private fun seedValue(parts: BdPlateParts): String {
    // Parts that are filled in are joined in a fixed order. City "X", series "Y", empty batch and
    // number "12" give "X-METRO-Y-12". With no city, series "Y" and batch "1" give "Y-1". All
    // parts empty give "".
    return buildList {
        parts.city?.let { add(it) }
        // "METRO" is added only right after a city and never on its own.
        if (parts.city != null) add("METRO")
        parts.series?.let { add(it) }
        if (parts.batch.isNotBlank()) add(parts.batch)
        if (parts.number.isNotBlank()) add(parts.number)
    }.joinToString("-")
}

/**
 * Returns the seed form of the parts, or fallback unchanged when every part is empty.
 */
private fun cleanedFrom(parts: BdPlateParts, fallback: String): String {
    return seedValue(parts).ifBlank { fallback }
}
