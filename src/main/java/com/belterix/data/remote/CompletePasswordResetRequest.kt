/*
 * Carries the email, one-time code and new password that complete a reset.
 */
package com.belterix.data.remote

data class CompletePasswordResetRequest(
    val email: String,
    val otpCode: String,
    val newPassword: String,
)
