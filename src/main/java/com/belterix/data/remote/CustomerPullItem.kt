/*
 * Holds one customer record with its version number and updatedAt text.
 */
package com.belterix.data.remote

data class CustomerPullItem(
    val id: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val address: String?,
    val version: Int,
    val updatedAt: String
)
