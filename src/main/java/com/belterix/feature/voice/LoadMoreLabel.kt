/*
 * Shows the load-more row label, which reads "Loading..." while the loading state is true and
 * "Load More" otherwise. It recomposes whenever that state changes.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoadMoreLabel(private val loading: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    Text(if (loading.value) "Loading..." else "Load More")
  }
}
