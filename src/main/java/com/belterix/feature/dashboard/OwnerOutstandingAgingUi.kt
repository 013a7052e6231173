/*
 * Splits outstanding amounts into four age buckets, each held as its own Double.
 */
package com.belterix.feature.dashboard

data class OwnerOutstandingAgingUi(
    val bucket0to7: Double,
    val bucket8to30: Double,
    val bucket31to60: Double,
    val bucket60plus: Double
)
