/*
 * Turns a sentence into a VoiceCommand by trying three case-insensitive patterns in a fixed order:
 * finalize, then payment, then repair status. The first pattern that matches wins, and its
 * captured groups become payload strings under fixed keys. Numbers are kept as unparsed text, and
 * listed words such as the method or status are uppercased. Input that matches no pattern yields
 * null.
 */
package com.belterix.voice

import kotlin.text.RegexOption

object VoiceParser {
    /**
     * Anchored at both ends, so find only succeeds on the whole input; "Finalize invoice INV-7
     * version 3" gives invoiceId INV-7 and expectedVersion 3.
     */
    private val finalizeRegex = Regex(
        "^\\s*finalize\\s+invoice\\s+([a-zA-Z0-9_-]+)\\s+version\\s+(\\d+)\\s*$",
        RegexOption.IGNORE_CASE
    )

    /**
     * The amount accepts digits with an optional fraction such as 12.50, but not a leading dot,
     * and the method must be one of four words.
     */
    private val paymentRegex = Regex(
        "^\\s*add\\s+payment\\s+invoice\\s+([a-zA-Z0-9_-]+)\\s+amount\\s+([0-9]+(?:\\.[0-9]+)?)\\s+method\\s+(cash|bkash|nagad|bank)\\s+version\\s+(\\d+)\\s*$",
        RegexOption.IGNORE_CASE
    )

    fun parse(input: String): VoiceCommand? {
        finalizeRegex.find(input)?.let {
            return VoiceCommand(
                action = "FINALIZE_INVOICE",
                payload = mapOf(
                    "invoiceId" to it.groupValues[1],
                    "expectedVersion" to it.groupValues[2]
                )
            )
        }

        paymentRegex.find(input)?.let {
            return VoiceCommand(
                action = "ADD_PAYMENT",
                payload = mapOf(
                    "invoiceId" to it.groupValues[1],
                    "amount" to it.groupValues[2],
                    "method" to it.groupValues[3].uppercase(),
                    "expectedVersion" to it.groupValues[4]
                )
            )
        }

        repairStatusRegex.find(input)?.let {
            // The greedy reason group also takes any trailing spaces before the closing \s*$,
            // which is why the value is trimmed.
            val reason = it.groupValues.getOrNull(4)?.trim() ?: ""
            val payload = mutableMapOf(
                "repairOrderId" to it.groupValues[1],
                "toStatus" to it.groupValues[2].uppercase(),
                "expectedVersion" to it.groupValues[3]
            )
            // The reason is optional and only included when present
            if (reason.isNotBlank()) {
                payload["reason"] = reason
            }
            return VoiceCommand(
                action = "CHANGE_REPAIR_STATUS",
                payload = payload
            )
        }

        return null
    }

    private val repairStatusRegex = Regex(
        "^\\s*(?:change|mark)\\s+order\\s+([a-zA-Z0-9_-]+)\\s+(?:status\\s+)?(draft|in_progress|waiting_parts|completed|invoiced|delivered|closed|cancelled)\\s+version\\s+(\\d+)(?:\\s+reason\\s+(.+))?\\s*$",
        RegexOption.IGNORE_CASE
    )

    /*
    repairStatusRegex fallback supports:
    - "change order <order_id> <new_status> version N reason Y"
    - "mark order <order_id> status <new_status> version N reason Y"
    */
}
