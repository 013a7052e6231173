package com.belterix.data.repository

class Repository {

    /** Next single status step from [current] toward [target], or null when no path exists. */
    private fun nextRepairStatusHop(current: String?, target: String?): String? {
        // Matching ignores case and the result is always uppercase; a null status on either side
        // is treated like a missing path.
        val c = current?.uppercase() ?: return null
        val t = target?.uppercase() ?: return null
        // Returns the target rather than null once it is reached, so repeated hops settle on it.
        if (c == t) return t
        // Repeated hops from IN_PROGRESS to CLOSED give COMPLETED, then DELIVERED, then CLOSED.
        return when (c) {
            "DRAFT", "CREATED" -> when (t) {
                "IN_PROGRESS", "WAITING_PARTS", "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "IN_PROGRESS"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "IN_PROGRESS" -> when (t) {
                "WAITING_PARTS" -> "WAITING_PARTS"
                "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "COMPLETED"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "WAITING_PARTS" -> when (t) {
                "IN_PROGRESS", "COMPLETED", "DELIVERED", "INVOICED", "CLOSED" -> "IN_PROGRESS"
                "CANCELLED" -> "CANCELLED"
                else -> null
            }
            "COMPLETED" -> when (t) {
                "DELIVERED", "CLOSED" -> "DELIVERED"
                "IN_PROGRESS" -> "IN_PROGRESS"
                else -> null
            }
            "DELIVERED" -> if (t == "CLOSED") "CLOSED" else null
            "INVOICED" -> when (t) {
                "DELIVERED", "CLOSED" -> "DELIVERED"
                else -> null
            }
            else -> null
        }
    }
}
