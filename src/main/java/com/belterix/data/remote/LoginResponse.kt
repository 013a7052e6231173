/*
 * Holds an access token and a refresh token as two required, non-null strings.
 */
package com.belterix.data.remote

data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
)
