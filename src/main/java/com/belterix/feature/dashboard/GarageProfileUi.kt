/*
 * Holds a garage's profile data, where only id and name are required and every other field may be
 * null.
 */
package com.belterix.feature.dashboard

data class GarageProfileUi(
    val id: String,
    val name: String,
    val legalName: String?,
    val address: String?,
    val phone: String?,
    val secondaryPhone: String?,
    val logoUrl: String?,
    val taxId: String?,
    val invoiceNote: String?,
    val workshopType: String?,
)
