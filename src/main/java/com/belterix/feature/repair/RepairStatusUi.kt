/*
 * Maps repair status codes to display labels and to background/foreground color pairs. Each
 * function uppercases its input first, so matching ignores case. The text functions pick Bangla or
 * English on every call from the JVM default locale.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * An unrecognised code such as "on_hold" falls to the else branch and is returned unchanged, in
 * its original case.
 */
fun friendlyRepairStatus(status: String): String = when (status.uppercase()) {
    "DRAFT" -> if (isBanglaUi()) "চেকড ইন" else "Checked In"
    "IN_PROGRESS" -> if (isBanglaUi()) "কাজ চলছে" else "In Repair"
    "WAITING_PARTS" -> if (isBanglaUi()) "পার্টসের অপেক্ষা\u09df" else "Waiting Parts"
    "COMPLETED" -> if (isBanglaUi()) "রেডি ফর পিকআপ" else "Ready for Pickup"
    "DELIVERED" -> if (isBanglaUi()) "ডেলিভারড" else "Delivered"
    "CANCELLED" -> if (isBanglaUi()) "বাতিল" else "Cancelled"
    "INVOICED" -> if (isBanglaUi()) "ইনভ\u09dfেসড" else "Invoiced"
    "CLOSED" -> if (isBanglaUi()) "বন্ধ" else "Closed"
    else -> status
}

/**
 * DELIVERED, CANCELLED, CLOSED and any unknown code all get the same pair, so a new status only
 * looks different once it has its own branch.
 */
fun repairStatusColors(status: String): StatusColors = when (status.uppercase()) {
    "DRAFT" -> StatusColors(Color(0xFFDBEAFE), Color(0xFF1D4ED8))
    "IN_PROGRESS" -> StatusColors(Color(0xFFFEF3C7), Color(0xFFB45309))
    "WAITING_PARTS" -> StatusColors(Color(0xFFFED7AA), Color(0xFFC2410C))
    "COMPLETED" -> StatusColors(Color(0xFFDCFCE7), Color(0xFF15803D))
    "DELIVERED", "CANCELLED" -> StatusColors(Color(0xFFE2E8F0), Color(0xFF475569))
    "INVOICED" -> StatusColors(Color(0xFFCCFBF1), Color(0xFF0F766E))
    "CLOSED" -> StatusColors(Color(0xFFE2E8F0), Color(0xFF475569))
    else -> StatusColors(Color(0xFFE2E8F0), Color(0xFF475569))
}

/**
 * Differs from friendlyRepairStatus: ALL is accepted, COMPLETED gets a shorter label, and
 * CANCELLED and CLOSED have no branch, so they come back as the raw code.
 */
fun repairStatusFilterLabel(status: String): String = when (status.uppercase()) {
    "ALL" -> if (isBanglaUi()) "সব" else "All"
    "DRAFT" -> if (isBanglaUi()) "চেকড ইন" else "Checked In"
    "IN_PROGRESS" -> if (isBanglaUi()) "কাজ চলছে" else "In Repair"
    "WAITING_PARTS" -> if (isBanglaUi()) "পার্টসের অপেক্ষা\u09df" else "Waiting Parts"
    "COMPLETED" -> if (isBanglaUi()) "রেডি" else "Ready"
    "DELIVERED" -> if (isBanglaUi()) "ডেলিভারড" else "Delivered"
    "INVOICED" -> if (isBanglaUi()) "ইনভ\u09dfেসড" else "Invoiced"
    else -> status
}

/**
 * Read on each call rather than cached, so a runtime change of the default locale shows up in the
 * next label.
 */
private fun isBanglaUi(): Boolean = Locale.getDefault().language.startsWith("bn")
