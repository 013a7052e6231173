/*
 * Renders a repair order sync record as one colon-separated line of operation, order id, target
 * status, expected version prefixed with v, sync status and error code.
 */
package com.belterix.data.repository

import com.belterix.data.local.RepairOrderSyncEntity

internal val RepairDetailFormatter: (RepairOrderSyncEntity) -> CharSequence = { record ->
    "repair:${record.operation}:${record.repairOrderId}:${record.toStatus}:v${record.expectedVersion}:${record.syncStatus}:${record.lastErrorCode}"
}
