/*
 * Request body carrying a single required email string for a forgot-password call.
 */
package com.belterix.data.remote

data class ForgotPasswordRequest(
    val email: String
)
