/*
 * Carries the paging numbers: the current page, its limit and a total.
 */
package com.belterix.data.remote

data class DashboardSummaryPagination(
  val page: Int,
  val limit: Int,
  val total: Int,
)
