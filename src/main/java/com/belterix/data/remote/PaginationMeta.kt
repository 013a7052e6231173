/*
 * Holds page, limit and total as plain Ints, with no range checks made here.
 */
package com.belterix.data.remote

data class PaginationMeta(
    val page: Int,
    val limit: Int,
    val total: Int
)
