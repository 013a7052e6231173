/*
 * Shows a full-width button reading the label and the selected option's text, and opens a dropdown
 * of every option when clicked. Picking an option reports its id and closes the menu. The open
 * flag is local state, so the caller owns only the selected id.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A dropdown over (id, text) options: the button shows the label and the selected option's text,
 * and a pick hands its id to [onSelected].
 */
@Composable
internal fun SelectorField(
    label: String,
    options: List<Pair<String, String>>,
    selectedId: String,
    onSelected: (String) -> Unit,
) {
    // Resets to closed whenever the field leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // When no option has selectedId, the text after the colon is empty; for example, the
            // label "Type" shows "Type: ".
            Text("$label: ${options.firstOrNull { it.first == selectedId }?.second.orEmpty()}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Options with duplicate ids produce separate items that report the same id.
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    onSelected(id)
                    expanded = false
                })
            }
        }
    }
}
