/*
 * Roles that PermissionEngine.resolveRole derives from role text or permissions; UNKNOWN when
 * nothing matches.
 */
package com.belterix.core.security

enum class GarageRole {
    MECHANIC,
    CASHIER,
    INVENTORY,
    ADMIN,
    UNKNOWN
}
