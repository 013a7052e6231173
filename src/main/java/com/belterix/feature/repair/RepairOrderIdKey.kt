/*
 * Key function that uses each repair order's id as its list key.
 */
package com.belterix.feature.repair

internal object RepairOrderIdKey : Function1<RepairOrderUi, Any> {
  override fun invoke(order: RepairOrderUi): Any = order.id
}
