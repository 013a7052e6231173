/*
 * Response holding a required success flag and a required message string.
 */
package com.belterix.data.remote

data class ForgotPasswordResponse(
    val success: Boolean,
    val message: String
)
