/*
 * String constants for sync error codes, each value spelled exactly like its constant name.
 */
package com.belterix.sync

object SyncErrorCodes {
    const val OVERPAYMENT_BLOCKED = "OVERPAYMENT_BLOCKED"
    const val VERSION_CONFLICT = "VERSION_CONFLICT"
    const val SUBSCRIPTION_GRACE_LOCK = "SUBSCRIPTION_GRACE_LOCK"
}
