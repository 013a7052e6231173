/*
 * Flags telling PermissionEngine which workflow an action is requested from.
 */
package com.belterix.core.security

data class ActionContext(
    val fromRepairFlow: Boolean = false,
    val fromInvoiceFlow: Boolean = false
)
