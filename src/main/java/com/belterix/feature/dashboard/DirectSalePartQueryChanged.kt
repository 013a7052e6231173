/*
 * Writes each new search text into partQuery, the same state that DirectSaleCreateClick clears
 * after a successful sale.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState

internal class DirectSalePartQueryChanged(
    private val partQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        partQuery.value = query
    }
}
