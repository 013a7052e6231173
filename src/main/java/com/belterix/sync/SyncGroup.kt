/*
 * Five categories of synced data, referenced by plans, batches and diagnostics as sets.
 */
package com.belterix.sync

enum class SyncGroup {
    FINANCIAL_TRANSACTION,
    WORKSHOP_STATE,
    DIRECTORY_DATA,
    INVENTORY_CATALOG,
    UI_SIGNAL,
}
