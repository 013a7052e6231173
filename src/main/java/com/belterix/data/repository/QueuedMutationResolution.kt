/*
 * Reports whether a mutation was synced or left queued.
 */
package com.belterix.data.repository

enum class QueuedMutationResolution {
    SYNCED,
    QUEUED,
}
