/*
 * Callback that stores each edited value, unfiltered, into the shared plate number state.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

private class PlateNumberUpdate(
  private val plateNumber: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    plateNumber.value = value
  }
}
