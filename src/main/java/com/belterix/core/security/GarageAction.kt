/*
 * Lists each operation that PermissionEngine.can checks; its exhaustive when needs a branch per
 * constant, so a new action also needs a permission rule there.
 */
package com.belterix.core.security

enum class GarageAction {
    VEHICLE_VIEW,
    VEHICLE_EDIT,
    REPAIR_START_JOB,
    REPAIR_CONTINUE_JOB,
    REPAIR_ASSIGN_MECHANIC,
    REPAIR_CHANGE_STATUS,
    REPAIR_ADD_PART,
    REPAIR_ADD_NOTE_PHOTO,
    INVENTORY_VIEW,
    INVENTORY_ADD_STOCK,
    INVENTORY_ADJUST_STOCK,
    INVENTORY_USE_STOCK,
    INVENTORY_RETURN_STOCK,
    INVENTORY_VIEW_COST,
    BILLING_VIEW,
    BILLING_CREATE_INVOICE,
    BILLING_COLLECT_PAYMENT,
    BILLING_VOID_INVOICE
}
