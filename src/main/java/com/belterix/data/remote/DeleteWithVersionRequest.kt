/*
 * Wraps one required expected version number for a delete request.
 */
package com.belterix.data.remote

data class DeleteWithVersionRequest(
    val expectedVersion: Int,
)
