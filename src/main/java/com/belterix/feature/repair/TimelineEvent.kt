/*
 * Holds one timeline entry: a Long timestamp paired with its text.
 */
package com.belterix.feature.repair

internal data class TimelineEvent(
    val timestamp: Long,
    val text: String,
)
