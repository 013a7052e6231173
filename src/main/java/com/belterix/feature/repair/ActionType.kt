/*
 * Lists four action kinds: a state transition and three invoice or payment steps.
 */
package com.belterix.feature.repair

enum class ActionType {
    TRANSITION,
    CREATE_INVOICE,
    COLLECT_PAYMENT,
    PRINT_INVOICE
}
