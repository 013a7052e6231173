/*
 * Keys draft sale lines by part id, ignoring their position.
 */
package com.belterix.feature.dashboard

internal object DirectSaleLineKey : (Int, DirectSaleDraftLine) -> Any {
    override fun invoke(index: Int, line: DirectSaleDraftLine): Any = line.partId
}
