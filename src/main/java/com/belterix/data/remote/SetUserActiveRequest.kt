/*
 * Request body with a single flag that sets whether a user is active.
 */
package com.belterix.data.remote

data class SetUserActiveRequest(
    val isActive: Boolean,
)
