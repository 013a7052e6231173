/*
 * One direct-sale invoice line: a part, a Double quantity that allows fractions, and a unit price.
 */
package com.belterix.data.remote

data class CreateDirectSaleInvoiceItemRequest(
        val partId : String,
        val quantity : Double,
        val unitPrice : Double)
