/*
 * Four outstanding-amount buckets; the backticks allow Kotlin property names that begin with a
 * digit.
 */
package com.belterix.data.remote

data class OwnerOutstandingAging(
    val `0_7`: String,
    val `8_30`: String,
    val `31_60`: String,
    val `60_plus`: String,
)
