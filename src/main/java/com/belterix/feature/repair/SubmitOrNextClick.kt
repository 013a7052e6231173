/*
 * Handles the primary button of a two-step vehicle intake form, where the owner step and the
 * vehicle step share this handler and its mutable states. A failed check only writes its message
 * into error and leaves the step unchanged. Passing the vehicle step registers in a coroutine with
 * normalized inputs, then opens the returned vehicle.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitOrNextClick(
  private val i18n: BelteRixI18n,
  private val scope: CoroutineScope,
  private val step: MutableIntState,
  private val plateNumber: MutableState<String>,
  private val ownerPhone: MutableState<String>,
  private val error: MutableState<String?>,
  private val make: MutableState<String>,
  private val model: MutableState<String>,
  private val onRegister: suspend (plateNumber: String, ownerName: String, ownerPhone: String?, make: String, model: String, year: Int?, vin: String?) -> FastIntakeResult,
  private val onOpenVehicle: (vehicleId: String, addedWork: String?) -> Unit,
  private val busy: MutableState<Boolean>,
  private val ownerName: MutableState<String>,
  private val year: MutableState<String>,
  private val vin: MutableState<String>,
) : () -> Unit {
  // Step 0 checks the owner entries and moves on; the vehicle step validates and registers.
  override fun invoke() {
    if (step.intValue == 0) {
      val entryError = validateOwnerStep(plateNumber.value, ownerPhone.value, i18n)
      if (entryError == null) {
        error.value = null
        // Clearing error first keeps an owner-step message from lingering on the vehicle step.
        step.intValue = 1
      } else {
        error.value = entryError
      }
    } else {
      val vehicleError = validateVehicleStep(make.value, model.value, plateNumber.value, i18n)
      if (vehicleError != null) {
        error.value = vehicleError
      } else {
        // Launched so the click returns at once; busy marks the run.
        scope.launch {
          busy.value = true
          error.value = null
          try {
            // A blank VIN is sent as null, others trimmed and uppercased; a year like "20x4"
            // becomes null.
            val result = onRegister(
              normalizeBdPlate(plateNumber.value),
              ownerName.value.trim(),
              normalizePhone(ownerPhone.value),
              make.value.trim(),
              model.value.trim(),
              year.value.toIntOrNull(),
              vin.value.trim().ifBlank { null }?.uppercase(),
            )
            onOpenVehicle(result.vehicleId, null)
          } catch (caught: Throwable) {
            // Failures from onRegister or onOpenVehicle show their message, or a localized
            // fallback when it is null.
            error.value = caught.message ?: i18n.t("register.unable")
          } finally {
            busy.value = false
          }
        }
      }
    }
  }
}
