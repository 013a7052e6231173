/*
 * Draws one filter chip for a given index in a lazy list. The chip shows the label text for that
 * option and is selected when the option equals the current selection. A click passes the option
 * to onSelect.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FilterRowItem(
    private val items: List<String>,
    private val selected: String?,
    private val onSelect: (String) -> Unit,
    private val dirty: Int,
    private val label: (String) -> String
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val option: String = items[index]
    val isSelected: Boolean = selected == option

    // The lambda is remembered per onSelect and option, so recompositions keep reusing the same
    // click handler.
    val onClick: () -> Unit = remember(onSelect, option) { { onSelect(option) } }
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = { Text(label(option)) },
    )
  }
}
