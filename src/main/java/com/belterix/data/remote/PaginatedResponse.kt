/*
 * Wraps one page of items of any type T together with its PaginationMeta.
 */
package com.belterix.data.remote

data class PaginatedResponse<T>(
    val items: List<T>,
    val meta: PaginationMeta
)
