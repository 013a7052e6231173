package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState

/**
 * Dismiss callback that clears the invoice open error.
 */
internal class ReportScreenDismissError(
    private val invoiceOpenError: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // Null means no error, so anything reading this state stops showing it.
        invoiceOpenError.value = null
    }
}
