/*
 * Holds four required strings that bound a range: fromDate, toDate, from and to.
 */
package com.belterix.data.remote

data class DashboardSummaryRange(
  val fromDate: String,
  val toDate: String,
  val from: String,
  val to: String,
)
