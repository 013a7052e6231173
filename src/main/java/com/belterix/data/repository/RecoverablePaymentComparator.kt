/*
 * Sorts payment sync records by ascending createdAt; compareValues places a null createdAt before
 * all values.
 */
package com.belterix.data.repository

import com.belterix.data.local.PaymentSyncEntity

internal class RecoverablePaymentComparator<T : PaymentSyncEntity> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(left.createdAt, right.createdAt)
    }
}
