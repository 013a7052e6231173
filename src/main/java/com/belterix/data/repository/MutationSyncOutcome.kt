/*
 * Defines a fixed set of four outcome values, so a when over them can be exhaustive without an
 * else branch.
 */
package com.belterix.data.repository

internal enum class MutationSyncOutcome {
    SYNCED,
    CONFLICT,
    FAILED,
    DEFERRED
}
