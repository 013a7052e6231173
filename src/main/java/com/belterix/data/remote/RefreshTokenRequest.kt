/*
 * Wraps one non-null refresh token string, the only value this request holds.
 */
package com.belterix.data.remote

data class RefreshTokenRequest(
    val refreshToken: String
)
