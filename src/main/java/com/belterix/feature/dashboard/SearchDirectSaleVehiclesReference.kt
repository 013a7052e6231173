/*
 * Exposes searchDirectSaleVehicles as a suspend function value bound to these actions.
 */
package com.belterix.feature.dashboard

internal fun DashboardActions.searchDirectSaleVehiclesReference(): suspend (String) -> List<DirectSaleVehicleUi> =
    this::searchDirectSaleVehicles
