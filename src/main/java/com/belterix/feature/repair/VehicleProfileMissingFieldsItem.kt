/*
 * Shows the profile-completion card only on the overview tab. Tapping the card fills the
 * enrichment form state from the customer and vehicle, turns off edit-all mode, clears any old
 * error and then opens the enrich dialog.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VehicleProfileMissingFieldsItem(
    missingFields: MissingVehicleProfileFields,
    enrichOwnerName: MutableState<String>,
    customer: CustomerUi?,
    enrichOwnerPhone: MutableState<String>,
    enrichPlateNumber: MutableState<String>,
    vehicle: VehicleUi,
    enrichMake: MutableState<String>,
    enrichModel: MutableState<String>,
    enrichYear: MutableState<String>,
    editAllProfileFields: MutableState<Boolean>,
    enrichErrorMessage: MutableState<String?>,
    showEnrichProfileDialog: MutableState<Boolean>,
    selectedStationTab: MutableState<VehicleStationTab>,
) {
    // On any other tab this item emits nothing.
    if (selectedStationTab.value == VehicleStationTab.OVERVIEW) {
        // takeIf turns a name, make or model that the isMissing checks reject into null, and
        // orEmpty then makes it an empty string. The dialog therefore shows a blank field instead
        // of that value. Phone, plate and year become empty only when they are null.
        ProfileCompletionCard(
            missing = missingFields,
            onClick = {
                enrichOwnerName.value = customer?.name?.takeIf { !isMissingOwnerName(it) }.orEmpty()
                enrichOwnerPhone.value = customer?.phone.orEmpty()
                enrichPlateNumber.value = vehicle.plateNumber.orEmpty()
                enrichMake.value = vehicle.make.takeIf { !isMissingVehicleMake(it) }.orEmpty()
                enrichModel.value = vehicle.model.takeIf { !isMissingVehicleModel(it) }.orEmpty()
                enrichYear.value = vehicle.year?.toString().orEmpty()
                editAllProfileFields.value = false
                enrichErrorMessage.value = null
                showEnrichProfileDialog.value = true
            },
        )
    }
}
