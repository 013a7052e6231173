/*
 * Defines four fixed values naming the scope of a sync pass.
 */
package com.belterix.sync

enum class SyncScope {
    FULL,
    ENTITY,
    SNAPSHOT,
    NOOP
}
