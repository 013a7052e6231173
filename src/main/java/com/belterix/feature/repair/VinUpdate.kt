/*
 * Callback that writes each edited VIN, as typed, into the shared vin state.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

private class VinUpdate(private val vin: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    vin.value = value
  }
}
