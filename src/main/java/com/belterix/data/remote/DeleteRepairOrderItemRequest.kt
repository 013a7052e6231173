/*
 * Holds two expected version numbers, one for the order and one for the item.
 */
package com.belterix.data.remote

data class DeleteRepairOrderItemRequest(
  val expectedOrderVersion: Int,
  val expectedItemVersion: Int,
)
