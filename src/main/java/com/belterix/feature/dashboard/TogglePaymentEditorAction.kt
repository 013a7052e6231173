package com.belterix.feature.dashboard

// Shows or hides the payment editor.
internal class TogglePaymentEditorAction(
    private val showPaymentEditor: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each call flips the flag, so two calls restore the original state.
        showPaymentEditor.value = !showPaymentEditor.value
    }
}
