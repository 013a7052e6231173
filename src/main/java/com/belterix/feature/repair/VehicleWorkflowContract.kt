/*
 * Turns a repair order and its invoice into a VehicleWorkflowState, then picks the buttons a
 * screen can offer for that state. deriveVehicleWorkflowState maps the repair's status string to a
 * stage and computes the unpaid balance. resolveWorkflowAction then branches on WorkflowMode. The
 * simple path only consults the given transitions list, while the advanced path also gates each
 * action on permission strings. A transition button appears only when the list holds an allowed
 * transition to the matching target status.
 */
package com.belterix.feature.repair

fun deriveVehicleWorkflowState(
    repair: RepairOrderUi?,
    invoice: InvoiceUi?,
): VehicleWorkflowState {
    // Without a repair there is no visit, so the invoice is ignored and nothing is owed.
    if (repair == null) {
        return VehicleWorkflowState(
            hasActiveRepair = false,
            status = VehicleWorkflowStatus.NO_VISIT,
            outstandingAmount = 0.0,
        )
    }

    // Computed before the status mapping because the INVOICED branch needs it; a null invoice
    // gives 0.0.
    val outstanding = invoice.dueAmount()
    // Matching is case-insensitive through uppercase, unknown strings fall back to CREATED, and
    // IN_PROGRESS and WAITING_PARTS share one stage.
    val status = when (repair.status.uppercase()) {
        "DRAFT" -> VehicleWorkflowStatus.CREATED
        "IN_PROGRESS" -> VehicleWorkflowStatus.IN_PROGRESS
        "WAITING_PARTS" -> VehicleWorkflowStatus.IN_PROGRESS
        "COMPLETED" -> VehicleWorkflowStatus.READY_FOR_INVOICE
        "INVOICED" -> when {
            // INVOICED splits by payment: with no invoice it stays INVOICED, total 100 and paid
            // 100 gives PAID, and paid 40 gives PAYMENT_PENDING with 60 due.
            invoice == null -> VehicleWorkflowStatus.INVOICED
            outstanding <= 0.0 -> VehicleWorkflowStatus.PAID
            else -> VehicleWorkflowStatus.PAYMENT_PENDING
        }
        "CLOSED" -> VehicleWorkflowStatus.DELIVERED
        "DELIVERED" -> VehicleWorkflowStatus.DELIVERED
        "CANCELLED" -> VehicleWorkflowStatus.CANCELLED
        else -> VehicleWorkflowStatus.CREATED
    }

    // Only delivered and cancelled stages count as inactive here, since NO_VISIT cannot occur past
    // the null check; the clamp repeats the one dueAmount already applies.
    return VehicleWorkflowState(
        hasActiveRepair = status !in setOf(
            VehicleWorkflowStatus.NO_VISIT,
            VehicleWorkflowStatus.DELIVERED,
            VehicleWorkflowStatus.CANCELLED,
        ),
        status = status,
        outstandingAmount = outstanding.coerceAtLeast(0.0),
    )
}

/**
 * Returns null when a stage has no actions, but a non-null result can still hold two null buttons
 * when nothing matches.
 */
fun resolveWorkflowAction(
    workflowMode: WorkflowMode,
    permissions: Set<String>,
    state: VehicleWorkflowState,
    transitions: List<RepairTransitionUi>,
): WorkflowAction? {
    return if (workflowMode == WorkflowMode.SIMPLE) {
        resolveSimpleWorkflow(state, transitions)
    } else {
        resolveAdvancedWorkflow(permissions, state, transitions)
    }
}

/**
 * Permissions are ignored here, and INVOICED, PAYMENT_PENDING, NO_VISIT, DELIVERED and CANCELLED
 * all yield null, so no payment or invoice buttons appear in this mode.
 */
private fun resolveSimpleWorkflow(
    state: VehicleWorkflowState,
    transitions: List<RepairTransitionUi>,
): WorkflowAction? = when (state.status) {
    VehicleWorkflowStatus.CREATED -> transitionAction(
        primaryStatus = "IN_PROGRESS",
        transitions = transitions,
        primaryLabel = "Start Work",
        fallbackSecondary = "CANCELLED" to "Cancel Visit",
    )

    VehicleWorkflowStatus.IN_PROGRESS -> transitionAction(
        primaryStatus = "COMPLETED",
        transitions = transitions,
        primaryLabel = "Mark Work Complete",
        fallbackSecondary = "WAITING_PARTS" to "Move to Waiting Parts",
    )

    // Once work is complete there is no forward action, only reopening to IN_PROGRESS if that
    // transition is allowed.
    VehicleWorkflowStatus.READY_FOR_INVOICE -> WorkflowAction(
        primary = null,
        secondary = transitionCandidate("IN_PROGRESS", transitions)?.toAction("Reopen Work"),
    )

    VehicleWorkflowStatus.PAID -> WorkflowAction(
        primary = transitionCandidate("DELIVERED", transitions)?.toAction("Mark Delivered"),
        secondary = null,
    )

    else -> null
}

/**
 * Either of two permission strings grants state changes, but the edit button and delivery each
 * check one specific permission instead.
 */
private fun resolveAdvancedWorkflow(
    permissions: Set<String>,
    state: VehicleWorkflowState,
    transitions: List<RepairTransitionUi>,
): WorkflowAction? {
    val canChangeState = "repair.change_state" in permissions || "repair.update" in permissions
    val canGenerateInvoice = "invoice.generate" in permissions
    val canRecordPayment = "payment.create" in permissions
    val canReadInvoice = "invoice.read" in permissions

    return when (state.status) {
        VehicleWorkflowStatus.CREATED -> when {
            canChangeState -> transitionAction(
                primaryStatus = "IN_PROGRESS",
                transitions = transitions,
                primaryLabel = "Start Work",
                fallbackSecondary = "CANCELLED" to "Cancel Visit",
            )
            else -> null
        }

        VehicleWorkflowStatus.IN_PROGRESS -> when {
            canChangeState -> transitionAction(
                primaryStatus = "COMPLETED",
                transitions = transitions,
                primaryLabel = "Mark Ready for Billing",
                fallbackSecondary = "WAITING_PARTS" to "Move to Waiting Parts",
            )
            else -> null
        }

        // Invoice creation is not a transition, so it appears regardless of the transitions list;
        // editing reuses the IN_PROGRESS transition under another label.
        VehicleWorkflowStatus.READY_FOR_INVOICE -> when {
            canGenerateInvoice -> WorkflowAction(
                primary = VehicleAction(
                    label = "Create Invoice",
                    type = ActionType.CREATE_INVOICE,
                ),
                secondary = if ("repair.update" in permissions) {
                    transitionCandidate("IN_PROGRESS", transitions)?.toAction("Edit Repair")
                } else {
                    null
                },
            )
            else -> null
        }

        // These buttons depend only on permissions, and the action is returned even when both end
        // up null.
        VehicleWorkflowStatus.INVOICED,
        VehicleWorkflowStatus.PAYMENT_PENDING,
        -> WorkflowAction(
            primary = if (canRecordPayment) {
                VehicleAction(
                    label = "Collect Payment",
                    type = ActionType.COLLECT_PAYMENT,
                )
            } else {
                null
            },
            secondary = if (canReadInvoice) {
                VehicleAction(
                    label = "Print Invoice",
                    type = ActionType.PRINT_INVOICE,
                )
            } else {
                null
            },
        )

        VehicleWorkflowStatus.PAID -> WorkflowAction(
            primary = if ("repair.change_state" in permissions) {
                transitionCandidate("DELIVERED", transitions)?.toAction("Mark Delivered")
            } else {
                null
            },
            secondary = if (canReadInvoice) {
                VehicleAction(
                    label = "Print Invoice",
                    type = ActionType.PRINT_INVOICE,
                )
            } else {
                null
            },
        )

        else -> null
    }
}

/**
 * Each half is looked up on its own, so either may be null while the returned action never is.
 */
private fun transitionAction(
    primaryStatus: String,
    transitions: List<RepairTransitionUi>,
    primaryLabel: String,
    fallbackSecondary: Pair<String, String>? = null,
): WorkflowAction? {
    val primary = transitionCandidate(primaryStatus, transitions)?.toAction(primaryLabel)
    val secondary = fallbackSecondary?.let { (status, label) ->
        transitionCandidate(status, transitions)?.toAction(label)
    }
    return WorkflowAction(
        primary = primary,
        secondary = secondary,
    )
}

/**
 * Takes the first matching entry that is allowed; a disallowed entry with the same target is
 * skipped, not treated as blocking.
 */
private fun transitionCandidate(
    toStatus: String,
    transitions: List<RepairTransitionUi>,
): RepairTransitionUi? = transitions.firstOrNull {
    it.toStatus.equals(toStatus, ignoreCase = true) && it.allowed
}

/**
 * targetStatus keeps the transition's own spelling, not the uppercase name that was searched for.
 */
private fun RepairTransitionUi.toAction(label: String): VehicleAction = VehicleAction(
    label = label,
    type = ActionType.TRANSITION,
    targetStatus = toStatus,
    requiresReason = requiresReason,
)

/**
 * Unparseable amount strings count as 0.0, and overpayment clamps to zero, e.g. total "80" and
 * paid "100" gives 0.0.
 */
private fun InvoiceUi?.dueAmount(): Double {
    if (this == null) return 0.0
    return ((totalAmount.toDoubleOrNull() ?: 0.0) - (paidAmount.toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)
}
