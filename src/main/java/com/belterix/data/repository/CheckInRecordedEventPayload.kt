/*
 * Carries one check-in for a repair order; only the order id is required.
 */
package com.belterix.data.repository

internal data class CheckInRecordedEventPayload(
    val repairOrderId: String,
    val mileage: Int?,
    val bodyCondition: String?,
    val color: String?,
    val notes: String?,
)
