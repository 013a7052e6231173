/*
 * Renders a generic sync record as one colon-separated line: entity type and operation joined by a
 * dot, then id, sync status and error code.
 */
package com.belterix.data.repository

import com.belterix.data.local.GenericSyncEntity

internal val GenericDetailFormatter: (GenericSyncEntity) -> CharSequence = { record ->
    "generic:${record.entityType}.${record.operation}:${record.entityId}:${record.syncStatus}:${record.lastErrorCode}"
}
