package com.belterix.stub.server

/**
 * Voice commands: the three that the app's voice/VoiceParser.kt knows, with the same grammar. A LOW
 * risk command runs at once. Otherwise the first call (confirm=false) answers AWAITING_CONFIRMATION
 * with a token; the second (confirm=true, same transcript and token) runs the command. ADD_PAYMENT
 * is HIGH risk and also wants the user's PIN.
 */
private class VoiceCommand(val intent: String, val entities: Map<String, String>, val risk: String)

private val FINALIZE = Regex(
    "^\\s*finalize\\s+invoice\\s+([a-zA-Z0-9_-]+)\\s+version\\s+(\\d+)\\s*$", RegexOption.IGNORE_CASE,
)
private val PAYMENT = Regex(
    "^\\s*add\\s+payment\\s+invoice\\s+([a-zA-Z0-9_-]+)\\s+amount\\s+([0-9]+(?:\\.[0-9]+)?)\\s+method\\s+(cash|bkash|nagad|bank)\\s+version\\s+(\\d+)\\s*$",
    RegexOption.IGNORE_CASE,
)
private val STATUS = Regex(
    "^\\s*(?:change|mark)\\s+order\\s+([a-zA-Z0-9_-]+)\\s+(?:status\\s+)?(draft|in_progress|waiting_parts|completed|invoiced|delivered|closed|cancelled)\\s+version\\s+(\\d+)(?:\\s+reason\\s+(.+))?\\s*$",
    RegexOption.IGNORE_CASE,
)

private fun parse(t: String): VoiceCommand? {
    FINALIZE.find(t)?.let {
        return VoiceCommand("FINALIZE_INVOICE", mapOf("invoiceId" to it.groupValues[1], "expectedVersion" to it.groupValues[2]), "MEDIUM")
    }
    PAYMENT.find(t)?.let {
        return VoiceCommand(
            "ADD_PAYMENT",
            mapOf(
                "invoiceId" to it.groupValues[1], "amount" to it.groupValues[2],
                "method" to it.groupValues[3].uppercase(), "expectedVersion" to it.groupValues[4],
            ),
            "HIGH",
        )
    }
    STATUS.find(t)?.let {
        val entities = mutableMapOf(
            "repairOrderId" to it.groupValues[1], "toStatus" to it.groupValues[2].uppercase(), "expectedVersion" to it.groupValues[3],
        )
        it.groupValues.getOrNull(4)?.trim()?.takeIf { r -> r.isNotEmpty() }?.let { r -> entities["reason"] = r }
        return VoiceCommand("CHANGE_REPAIR_STATUS", entities, "LOW")
    }
    return null
}

private fun Call.execute(cmd: VoiceCommand, token: String): Map<String, Any?> {
    val e = cmd.entities
    val version = e.getValue("expectedVersion").toInt()
    return when (cmd.intent) {
        "FINALIZE_INVOICE" -> finalizeInvoice(invoice(e["invoiceId"]), version)
            .let { mapOf("invoiceId" to it["id"], "invoiceNumber" to it["invoiceNumber"], "status" to it["status"], "version" to it["version"]) }
        "ADD_PAYMENT" -> addPayment(invoice(e["invoiceId"]).id, e.getValue("amount").toBigDecimal(), e["method"], null, version, "voice-$token")
            .let { mapOf("paymentId" to (it["payment"] as Map<*, *>)["id"], "outstanding" to it["outstanding"], "invoiceVersion" to it["invoiceVersion"], "invoiceStatus" to it["invoiceStatus"]) }
        else -> transition(e.getValue("repairOrderId"), e["toStatus"], version, e["reason"] ?: str("reason") ?: "Voice command")
            .let { mapOf("repairOrderId" to it["id"], "status" to it["status"], "version" to it["version"]) }
    }
}

private fun Call.log(transcript: String, cmd: VoiceCommand?, status: String) {
    s.voiceLogs += VoiceLog(uuid(), user.id, transcript, cmd?.intent, status, cmd?.risk, s.stamp())
}

private fun answer(status: String, message: String, cmd: VoiceCommand?, token: String? = null, result: Map<String, Any?>? = null) = mapOf(
    "status" to status, "message" to message, "intent" to cmd?.intent, "entities" to cmd?.entities,
    "riskLevel" to cmd?.risk, "confirmationRequired" to (token != null), "pinRequired" to (cmd?.risk == "HIGH"),
    "confirmationToken" to token, "result" to result?.filterValues { it != null },
)

fun Router.voiceRoutes() {
    post("/api/v1/voice/process") {
        val transcript = reqStr("transcript").trim()
        val cmd = parse(transcript)
        if (cmd == null) {
            log(transcript, null, "FAILED")
            return@post answer(
                "FAILED", "Command not recognised. Try \"finalize invoice <id> version <n>\", " +
                    "\"add payment invoice <id> amount <x> method cash version <n>\" or \"change order <id> completed version <n>\".",
                null,
            )
        }
        val low = cmd.risk == "LOW"
        if (!low && bool("confirm") != true) {
            val token = uuid()
            s.voiceTokens[token] = VoiceToken(token, user.id, transcript, System.currentTimeMillis() + 5 * 60_000)
            log(transcript, cmd, "AWAITING_CONFIRMATION")
            val pin = if (cmd.risk == "HIGH") " with your PIN" else ""
            return@post answer("AWAITING_CONFIRMATION", "Confirm$pin to run ${cmd.intent.lowercase().replace('_', ' ')}.", cmd, token)
        }
        val pending = s.voiceTokens[str("confirmationToken").orEmpty()]
        if (!low && (pending == null || pending.userId != user.id || !pending.transcript.equals(transcript, ignoreCase = true) ||
            pending.expiresAt < System.currentTimeMillis())
        ) {
            log(transcript, cmd, "FAILED")
            validation("The confirmation token is invalid or has expired; say the command again")
        }
        if (cmd.risk == "HIGH" && str("pin") != user.pin) {
            log(transcript, cmd, "DENIED")
            throw ApiError(403, "PERMISSION_DENIED", "A valid PIN is required to run this command")
        }
        val result = try {
            execute(cmd, pending?.token ?: uuid())
        } catch (e: ApiError) {
            log(transcript, cmd, "FAILED")
            throw e
        }
        pending?.let { s.voiceTokens.remove(it.token) }
        log(transcript, cmd, "EXECUTED")
        answer("EXECUTED", "Done: ${cmd.intent.lowercase().replace('_', ' ')}.", cmd, result = result)
    }

    get("/api/v1/voice/logs") {
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val status = query["status"]?.trim()?.uppercase()?.takeIf { it.isNotEmpty() && it != "ALL" }
        val risk = query["riskLevel"]?.trim()?.uppercase()?.takeIf { it.isNotEmpty() && it != "ALL" }
        val cursor = (query["cursor"] ?: query["before"])?.takeIf { it.isNotBlank() }
        var logs = s.voiceLogs.asReversed().filter { (status == null || it.status == status) && (risk == null || it.riskLevel == risk) }
        if (cursor != null) {
            val at = logs.indexOfFirst { it.id == cursor }
            logs = if (at < 0) emptyList() else logs.drop(at + 1)
        }
        val page = logs.take(limit)
        mapOf("items" to page.map { it.json() }, "hasMore" to (logs.size > limit), "nextBefore" to if (logs.size > limit) page.last().id else null)
    }
}
