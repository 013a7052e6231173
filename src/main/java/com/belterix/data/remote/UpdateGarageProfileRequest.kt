/*
 * Garage profile update payload in which only name must be supplied and every other field has a
 * default.
 */
package com.belterix.data.remote

data class UpdateGarageProfileRequest(
    val name: String,
    val legalName: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val secondaryPhone: String? = null,
    val logoUrl: String? = null,
    val taxId: String? = null,
    val invoiceNote: String? = null,
    val networkSharingEnabled: Boolean = false,
)
