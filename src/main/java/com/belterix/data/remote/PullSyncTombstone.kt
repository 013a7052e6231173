/*
 * Names a deleted entity by type and id, with a nullable deletion timestamp string.
 */
package com.belterix.data.remote

data class PullSyncTombstone(
    val entityType: String,
    val entityId: String,
    val deletedAt: String?
)
