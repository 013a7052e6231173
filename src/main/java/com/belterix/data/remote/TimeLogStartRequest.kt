/*
 * Carries only an optional mechanicId, which defaults to null.
 */
package com.belterix.data.remote

data class TimeLogStartRequest(
    val mechanicId: String? = null,
)
