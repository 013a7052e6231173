/*
 * Customer update payload where each contact field may be null but expectedVersion is required.
 */
package com.belterix.data.remote

data class UpdateCustomerRequest(
    val name: String?,
    val phone: String?,
    val email: String?,
    val address: String?,
    val expectedVersion: Int,
)
