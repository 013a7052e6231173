/*
 * Gives one profit figure for a plate number and invoice number pair.
 */
package com.belterix.feature.dashboard

data class OwnerProfitRowUi(val plateNumber: String, val invoiceNumber: String, val profit: Double)
