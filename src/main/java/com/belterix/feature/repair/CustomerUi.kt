/*
 * Holds a customer's id and name, with a phone that may be null.
 */
package com.belterix.feature.repair

data class CustomerUi(
    val id: String,
    val name: String,
    val phone: String?
)
