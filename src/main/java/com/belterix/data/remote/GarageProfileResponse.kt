/*
 * Garage profile response where only id and name are required; every other field, such as logo
 * URL, tax id and workshop type, is nullable and defaults to null.
 */
package com.belterix.data.remote

data class GarageProfileResponse(
    val id: String,
    val name: String,
    val legalName: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val secondaryPhone: String? = null,
    val logoUrl: String? = null,
    val taxId: String? = null,
    val invoiceNote: String? = null,
    val workshopType: String? = null,
)
