/*
 * Models one row of the customer directory as either a customer record or a bare vehicle, so one
 * list can key, search and render both kinds alike. Each variant gives a stable id, a lowercase
 * search string, and a title and subtitle built from the plate and the current language.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.CustomerUi
import com.belterix.feature.repair.VehicleUi
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.i18n.localizedPlateNumber
import com.belterix.ui.i18n.localizedVehicleTitle

internal sealed interface CustomerDirectoryEntry {
    fun id(): String
    fun phone(): String?
    fun searchText(): String

    fun displayTitle(latestVehicle: VehicleUi?, i18n: BelteRixI18n): String
    fun displaySubtitle(latestVehicle: VehicleUi?, i18n: BelteRixI18n): String?

    data class CustomerRecord(
        val customer: CustomerUi,
    ) : CustomerDirectoryEntry {
        // Customer ids are used as is, while vehicle entries are prefixed, so a customer and a
        // vehicle with the same raw id still get different keys.
        override fun id(): String = customer.id
        override fun phone(): String? = customer.phone
        // A null phone becomes empty, which leaves a trailing space: "Ana Li" with no phone gives
        // "ana li ".
        override fun searchText(): String = listOf(customer.name, customer.phone.orEmpty()).joinToString(" ").lowercase()

        override fun displayTitle(
            latestVehicle: VehicleUi?,
            i18n: BelteRixI18n,
        ): String {
            // A blank plate counts as absent, so it never matches the name and is never shown.
            val plateNumber = latestVehicle?.plateNumber?.takeIf { it.isNotBlank() }
            val localizedPlate =
                plateNumber
                    .localizedPlateNumber(i18n.currentLanguage)
                    .takeIf { it.isNotBlank() }
            // When the name equals the plate, ignoring case, the title shows the plate: name
            // "ab12" with plate "AB12" gives the localized plate, or the raw plate if localizing
            // yields blank.
            if (plateNumber != null && customer.name.equals(plateNumber, ignoreCase = true)) {
                return localizedPlate ?: plateNumber
            }
            // A blank name falls back to the localized plate, then to the ownerPending text.
            return customer.name.ifBlank { localizedPlate ?: i18n.t("customers.ownerPending") }
        }

        override fun displaySubtitle(
            latestVehicle: VehicleUi?,
            i18n: BelteRixI18n,
        ): String? {
            val plateNumber = latestVehicle?.plateNumber?.takeIf { it.isNotBlank() }
            val localizedPlate =
                plateNumber
                    .localizedPlateNumber(i18n.currentLanguage)
                    .takeIf { it.isNotBlank() }
            // The plate is dropped when the title already shows it. Plate P and phone 555 give "P
            // • 555", and with neither the result is null, not "".
            return listOfNotNull(
                localizedPlate?.takeIf { !customer.name.equals(plateNumber, ignoreCase = true) },
                customer.phone?.takeIf { it.isNotBlank() },
            ).takeIf { it.isNotEmpty() }?.joinToString(" • ")
        }
    }

    data class OrphanVehicle(
        val vehicle: VehicleUi,
    ) : CustomerDirectoryEntry {
        override fun id(): String = "vehicle:${vehicle.id}"
        override fun phone(): String? = null
        override fun searchText(): String = listOf(vehicle.plateNumber.orEmpty(), vehicle.make, vehicle.model).joinToString(" ").lowercase()

        override fun displayTitle(
            latestVehicle: VehicleUi?,
            i18n: BelteRixI18n,
        ): String = vehicle.plateNumber.localizedPlateNumber(i18n.currentLanguage).ifBlank { i18n.t("customers.ownerPending") }

        override fun displaySubtitle(
            latestVehicle: VehicleUi?,
            i18n: BelteRixI18n,
        ): String? = localizedVehicleTitle(vehicle.make, vehicle.model, "").takeIf { it.isNotBlank() }
    }
}
