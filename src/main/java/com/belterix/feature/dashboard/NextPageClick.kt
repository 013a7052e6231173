package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableIntState

// Advances one page and bumps the request tick so the report reloads.
internal class NextPageClick(
    private val canGoNext: Boolean,
    private val currentPageState: MutableIntState,
    private val requestTickState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The flag is fixed when the handler is built; otherwise the click does nothing.
        if (canGoNext) {
            currentPageState.intValue += 1
            requestTickState.intValue += 1
        }
    }
}
