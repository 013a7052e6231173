/*
 * Decides whether a user may perform a GarageAction, given a free-text role name and a set of
 * permission strings. can first resolves the role through resolveRole, and only ADMIN changes the
 * outcome, by granting everything. Every other role falls through to per-action checks on the raw
 * permission strings via hasAny or contains. ActionContext flags add a further gate on stock use
 * and stock return.
 */
package com.belterix.core.security

object PermissionEngine {
    fun resolveRole(
        userRole: String?,
        permissions: Set<String>
    ): GarageRole {
        // A null role becomes empty text, leaving only the permission rules to decide.
        val role = userRole?.trim()?.uppercase().orEmpty()
        return when {
            // Name rules match substrings and run first, in this order, so "Admin Mechanic"
            // resolves to ADMIN and "Storekeeper" to INVENTORY.
            role.contains("ADMIN") || role.contains("OWNER") -> GarageRole.ADMIN
            role.contains("MECHANIC") -> GarageRole.MECHANIC
            role.contains("CASHIER") || role.contains("SALES") -> GarageRole.CASHIER
            role.contains("INVENTORY") || role.contains("STORE") -> GarageRole.INVENTORY
            // Permission fallbacks also stop at the first hit: a set holding both inventory.adjust
            // and repair.update resolves to INVENTORY, and CASHIER needs payment.create and
            // invoice.generate together.
            permissions.contains("user.role.assign") || permissions.contains("user.activate") -> GarageRole.ADMIN
            permissions.contains("inventory.adjust") || permissions.contains("inventory.purchase") -> GarageRole.INVENTORY
            permissions.contains("payment.create") && permissions.contains("invoice.generate") -> GarageRole.CASHIER
            permissions.contains("repair.update") -> GarageRole.MECHANIC
            else -> GarageRole.UNKNOWN
        }
    }

    fun can(
        action: GarageAction,
        userRole: String?,
        permissions: Set<String>,
        context: ActionContext = ActionContext()
    ): Boolean {
        val role = resolveRole(userRole, permissions)
        // ADMIN skips every check below, including the ActionContext flags.
        if (role == GarageRole.ADMIN) {
            return true
        }

        return when (action) {
            GarageAction.VEHICLE_VIEW -> hasAny(permissions, "vehicle.read", "vehicle.update", "vehicle.create")

            GarageAction.VEHICLE_EDIT -> hasAny(permissions, "vehicle.update", "vehicle.create")

            GarageAction.REPAIR_START_JOB -> hasAny(permissions, "repair.create", "repair.update")

            GarageAction.REPAIR_CONTINUE_JOB -> hasAny(permissions, "repair.read", "repair.update")

            GarageAction.REPAIR_ASSIGN_MECHANIC -> hasAny(permissions, "repair.update", "repair.assign")

            GarageAction.REPAIR_CHANGE_STATUS -> permissions.contains("repair.update")

            GarageAction.REPAIR_ADD_PART -> hasAny(permissions, "repair.update", "repair.item.create")

            GarageAction.REPAIR_ADD_NOTE_PHOTO -> permissions.contains("repair.update")

            GarageAction.INVENTORY_VIEW -> hasAny(permissions, "inventory.read", "inventory.purchase", "inventory.adjust")

            GarageAction.INVENTORY_ADD_STOCK -> permissions.contains("inventory.purchase")

            GarageAction.INVENTORY_ADJUST_STOCK -> permissions.contains("inventory.adjust")

            // The permission alone is not enough; the caller must also mark the request as coming
            // from the repair flow.
            GarageAction.INVENTORY_USE_STOCK -> hasAny(permissions, "repair.update", "inventory.adjust") &&
                context.fromRepairFlow

            // Either flow flag satisfies the context half.
            GarageAction.INVENTORY_RETURN_STOCK -> hasAny(permissions, "inventory.purchase", "invoice.generate", "repair.update") &&
                (context.fromRepairFlow || context.fromInvoiceFlow)

            GarageAction.INVENTORY_VIEW_COST -> permissions.contains("report.view_financial")

            GarageAction.BILLING_VIEW -> hasAny(permissions, "invoice.read", "invoice.generate")

            GarageAction.BILLING_CREATE_INVOICE -> permissions.contains("invoice.generate")

            GarageAction.BILLING_COLLECT_PAYMENT -> permissions.contains("payment.create")

            GarageAction.BILLING_VOID_INVOICE -> permissions.contains("invoice.void")
        }
    }

    /**
     * True when at least one required string is in the set; with no required strings it returns
     * false.
     */
    fun hasAny(
        permissions: Set<String>,
        vararg required: String
    ): Boolean = required.any(permissions::contains)
}
