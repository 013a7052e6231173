/*
 * Opens a date picker seeded with the current customFrom value, and writes the chosen date back
 * into that same state.
 */
package com.belterix.feature.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class OpenDatePickerAction(
    private val customFrom: MutableState<LocalDate>,
    private val context: Context,
) {
    operator fun invoke() {
        launchDatePicker(context, customFrom.value) { customFrom.value = it }
    }

}
