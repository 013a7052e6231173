package com.belterix.core.vehicle

/** Structured view of a Bangladesh plate. */
data class BdPlateParts(
    val city: String? = null,
    val series: String? = null,
    val batch: String = "",
    val number: String = "",
)
