package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState

// Marks the row busy while the action runs; failures are swallowed and the flag is always cleared.
internal suspend fun queueRowPrimaryAction(
    isBusy: MutableState<Boolean>,
    onPrimary: suspend () -> Unit
) {
    // Set before awaiting the action so the row shows busy throughout.
    isBusy.value = true
    runCatching { onPrimary() }
    isBusy.value = false
}
