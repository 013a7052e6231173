/*
 * Renders the repair order at one list index as a card, together with its matching vehicle and an
 * open action.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RepairBoardItem(
  private val items: List<RepairOrderUi>,
  private val vehicles: List<VehicleUi>,
  private val onOpenVehicleProfile: (String, String) -> Unit,
  private val dirty: Int,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val order = items[index]
    // Linear search by id; when no vehicle matches, the card receives null.
    val vehicle = vehicles.firstOrNull { it.id == order.vehicleId }
    // The click lambda is reused until the callback or the order changes.
    RepairBoardCard(
      order = order,
      vehicle = vehicle,
      onOpen = remember(onOpenVehicleProfile, order) {
        { onOpenVehicleProfile(order.vehicleId, order.id) }
      },
    )
  }
}
