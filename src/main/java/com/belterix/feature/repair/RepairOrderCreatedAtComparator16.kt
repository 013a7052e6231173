package com.belterix.feature.repair

// Orders repair orders newest first by creation time.
private class RepairOrderCreatedAtComparator16<T> : Comparator<T> {
    /**
     * b comes before a, so the newest sorts first. Elements that are not RepairOrderUi fail the
     * cast.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as RepairOrderUi).createdAt, (a as RepairOrderUi).createdAt)
}
