/*
 * Draws a single-line, full-width search field as a lazy-list item, bound both ways to the query
 * state. It displays query.value and writes each edit straight back into it.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class VoiceLogsSearchField(private val query: MutableState<String>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    val value: String = query.value
    // The lambda is remembered per query state, so the same change handler is reused across
    // recompositions.
    val onValueChange: (String) -> Unit = remember(query) { { query.value = it } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Search transcripts") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
  }
}
