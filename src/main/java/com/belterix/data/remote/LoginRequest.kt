package com.belterix.data.remote

/**
 * Credentials sent to the login endpoint; both fields are required.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)
