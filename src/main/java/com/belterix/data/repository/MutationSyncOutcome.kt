package com.belterix.data.repository

/**
 * File-private. An exhaustive when over these outcomes must handle all four cases.
 */
private enum class MutationSyncOutcome {
    SYNCED,
    CONFLICT,
    FAILED,
    DEFERRED
}
