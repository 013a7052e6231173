/*
 * Requires only the expected vehicle version; customer, owner name and phone, make, model, year,
 * vin and mutation id are nullable and default to null.
 */
package com.belterix.data.remote

data class EnrichVehicleProfileRequest(
  val expectedVehicleVersion: Int,
  val customerId: String? = null,
  val ownerName: String? = null,
  val ownerPhone: String? = null,
  val make: String? = null,
  val model: String? = null,
  val year: Int? = null,
  val vin: String? = null,
  val clientMutationId: String? = null,
)
