/*
 * Holds the reply to a completed reset: the user id, the logout flag and the token version.
 */
package com.belterix.data.remote

data class CompletePasswordResetResponse(
    val userId: String,
    val forcedLogout: Boolean,
    val tokenVersion: Int,
)
