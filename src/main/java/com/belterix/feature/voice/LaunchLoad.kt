/*
 * When invoked, launches a coroutine in the held scope that calls load with the shared loading,
 * error, filter, cursor, log-list and hasMore states and the page-loading function. invoke returns
 * at once, without waiting for the load to finish.
 */
package com.belterix.feature.voice

import androidx.compose.runtime.MutableState
import com.belterix.domain.voice.VoiceLogSummary
import com.belterix.domain.voice.VoiceLogsPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchLoad(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val onLoadPage: suspend (String?, String?, String?) -> VoiceLogsPage,
    private val statusFilter: MutableState<String>,
    private val riskFilter: MutableState<String>,
    private val cursor: MutableState<String?>,
    private val remoteLogs: MutableState<List<VoiceLogSummary>>,
    private val hasMore: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // Each call launches a separate coroutine, so repeated calls can run loads at the same time on
    // the same states.
    scope.launch {
      load(
          loading,
          loadError,
          onLoadPage,
          statusFilter,
          riskFilter,
          cursor,
          remoteLogs,
          hasMore,
          false)
    }
  }
}
