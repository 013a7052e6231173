package com.belterix.data.remote

/** API error contract. */
data class ApiErrorBody(
    val code: String?,
    val message: String?,
    val statusCode: Int?,
    val details: Map<String, Any>?,
)
