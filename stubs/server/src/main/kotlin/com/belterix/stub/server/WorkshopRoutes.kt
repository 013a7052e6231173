package com.belterix.stub.server

import java.time.Duration
import java.time.Instant

/** The repair-order status graph; INVOICED is reached only by finalizing the invoice. */
val STATUS_GRAPH = mapOf(
    "DRAFT" to listOf("IN_PROGRESS", "CANCELLED"),
    "IN_PROGRESS" to listOf("COMPLETED", "WAITING_PARTS", "CANCELLED"),
    "WAITING_PARTS" to listOf("IN_PROGRESS", "CANCELLED"),
    "COMPLETED" to listOf("IN_PROGRESS", "DELIVERED"),
    "INVOICED" to listOf("DELIVERED"),
    "DELIVERED" to listOf("CLOSED"),
    "CLOSED" to emptyList(),
    "CANCELLED" to emptyList(),
)

/** Statuses in which the work (items, issues, check-in) can no longer change. */
private val LOCKED = setOf("INVOICED", "DELIVERED", "CLOSED", "CANCELLED")

fun normStatus(s: String?): String? = when (val u = s?.trim()?.uppercase()?.replace(' ', '_')) {
    null, "" -> null
    "CREATED", "CHECKED_IN", "OPEN", "NEW" -> "DRAFT"
    else -> u
}

fun Call.order(id: String?): RepairOrder = s.orders[id] ?: notFound("Repair order", id)

private fun Call.notLocked(o: RepairOrder) {
    if (o.status in LOCKED) validation("Repair order is ${o.status}; its work can no longer change")
}

private fun issuesFrom(list: List<*>?): List<Map<String, Any?>> = list.orEmpty().mapNotNull { e ->
    val m = e as? Map<*, *> ?: return@mapNotNull null
    val issue = (m["issue"] as? String)?.trim()?.ifBlank { null } ?: return@mapNotNull null
    mapOf("id" to ((m["id"] as? String)?.ifBlank { null } ?: uuid()), "issue" to issue)
}

/** Changes the status of an order along the graph; shared by the status route and voice. */
fun Call.transition(orderId: String, toStatus: String?, expectedVersion: Int?, reason: String?): Map<String, Any?> {
    need("repair.change_state", "repair.update")
    val o = order(orderId)
    val to = normStatus(toStatus) ?: validation("toStatus is required")
    if (to !in STATUS_GRAPH) validation("Unknown status $to")
    if (to == o.status) return o.json()
    s.checkVersion(o, expectedVersion)
    if (to !in STATUS_GRAPH.getValue(o.status)) validation("Cannot change status from ${o.status} to $to")
    if (to == "CANCELLED" && reason.isNullOrBlank()) validation("A reason is required to cancel a repair order")
    o.status = to
    s.touch(o)
    if (to == "COMPLETED") o.completedAt = o.updatedAt
    s.emit("repair.changed", "repair_order", o.id)
    return o.json()
}

/** Moves stock for a change of a PART item from (oldPart, oldUnits) to (newPart, newUnits). */
private fun Call.restock(o: RepairOrder, oldPart: String?, oldUnits: Int, newPart: String?, newUnits: Int) {
    if (o.stockReleased) return
    if (oldPart != null && oldPart == newPart) {
        if (oldUnits != newUnits) s.moveStock(s.part(newPart), oldUnits - newUnits, "REPAIR_ORDER", o.id, "Repair item changed")
        return
    }
    if (newPart != null) s.moveStock(s.part(newPart), -newUnits, "REPAIR_ORDER", o.id, "Used in repair")
    if (oldPart != null) s.parts[oldPart]?.let { s.moveStock(it, oldUnits, "REPAIR_ORDER", o.id, "Repair item removed") }
}

private fun Call.item(o: RepairOrder, id: String): Item =
    s.items[id]?.takeIf { it.repairOrderId == o.id } ?: notFound("Repair order item", id)

fun Router.workshopRoutes() {
    get("/api/v1/repair-orders/preset-suggestions") { presets() }

    get("/api/v1/repair-orders") {
        need("repair.read", "repair.update")
        s.orders.values.map { it.json() }
    }

    post("/api/v1/repair-orders") {
        need("repair.create", "repair.update")
        val id = str("id")?.takeIf { it.isNotBlank() } ?: uuid()
        s.orders[id]?.let { return@post it.json() }
        val vehicleId = reqStr("vehicleId")
        if (vehicleId !in s.vehicles) notFound("Vehicle", vehicleId)
        val o = RepairOrder(id, vehicleId, str("complaint").orEmpty())
        o.diagnosisIssues = issuesFrom(list("diagnosisIssues"))
        o.priority = str("priority")?.ifBlank { null } ?: "NORMAL"
        o.status = normStatus(str("status"))?.takeIf { it in STATUS_GRAPH && it != "INVOICED" } ?: "DRAFT"
        o.mileage = int("mileage")
        o.assignedTo = str("assignedTo")?.ifBlank { null }
        s.create(o)
        o.createdAt = o.updatedAt
        if (o.status == "COMPLETED") o.completedAt = o.updatedAt
        s.orders[id] = o
        s.emit("repair.changed", "repair_order", id)
        o.json()
    }

    patch("/api/v1/repair-orders/{id}") {
        idem("repair.update") {
            need("repair.update", "repair.assign")
            val o = order(p(0))
            s.checkVersion(o, int("expectedVersion"))
            val onlyAssign = listOf("vehicleId", "complaint", "diagnosisIssues", "priority", "mileage").all { body[it] == null }
            if (!onlyAssign) notLocked(o)
            str("vehicleId")?.let { if (it !in s.vehicles) notFound("Vehicle", it); o.vehicleId = it }
            str("complaint")?.let { o.complaint = it }
            list("diagnosisIssues")?.let { o.diagnosisIssues = issuesFrom(it) }
            str("priority")?.let { o.priority = it }
            int("mileage")?.let { o.mileage = it }
            str("assignedTo")?.let { o.assignedTo = it.ifBlank { null } }
            s.touch(o)
            s.emit("repair.changed", "repair_order", o.id)
            o.json()
        }
    }

    patch("/api/v1/repair-orders/{id}/blueprint") {
        idem("repair.blueprint") {
            need("repair.update")
            val o = order(p(0))
            s.checkVersion(o, int("expectedVersion"))
            notLocked(o)
            list("checklist", "checklistEntries")?.let { entries ->
                o.checklist = entries.mapNotNull { e ->
                    val m = e as? Map<*, *> ?: return@mapNotNull null
                    val code = m["code"] as? String ?: return@mapNotNull null
                    mapOf("code" to code, "status" to (m["status"] as? String ?: "CHECKED_OK"), "note" to m["note"] as? String)
                }
            }
            list("recommendations", "issues")?.let { o.recommendations = it }
            s.touch(o)
            s.emit("repair.changed", "repair_order", o.id)
            o.json()
        }
    }

    delete("/api/v1/repair-orders/{id}") {
        need("repair.update")
        val o = order(p(0))
        s.checkVersion(o, int("expectedVersion"))
        if (s.liveInvoiceFor(o.id) != null) validation("Repair order has an invoice; void it first")
        s.items.values.filter { it.repairOrderId == o.id }.forEach {
            restock(o, if (it.isPart()) it.referenceId else null, units(it.quantity), null, 0)
            s.items.remove(it.id)
            s.tombstone("repair_order_item", it.id)
        }
        s.orders.remove(o.id)
        s.tombstone("repair_order", o.id)
        s.emit("repair.changed", "repair_order", o.id)
        mapOf("id" to o.id, "deleted" to true)
    }

    // ── Time logs ──

    get("/api/v1/repair-orders/{id}/time-logs") {
        val o = order(p(0))
        s.timeLogs.values.filter { it.repairOrderId == o.id }.sortedBy { it.startedAt }.map { it.json() }
    }

    post("/api/v1/repair-orders/{id}/time-logs/start") {
        need("repair.update")
        val o = order(p(0))
        val mechanicId = str("mechanicId")?.ifBlank { null } ?: user.id
        s.timeLogs.values.firstOrNull { it.repairOrderId == o.id && it.mechanicId == mechanicId && it.endedAt == null }
            ?.let { return@post it.json() }
        val log = TimeLog(uuid(), o.id, mechanicId, s.stamp())
        s.timeLogs[log.id] = log
        log.json()
    }

    post("/api/v1/repair-orders/{id}/time-logs/stop") {
        need("repair.update")
        val o = order(p(0))
        val log = s.timeLogs[reqStr("logId")]?.takeIf { it.repairOrderId == o.id } ?: notFound("Time log", str("logId"))
        if (log.endedAt == null) {
            log.endedAt = s.stamp()
            log.durationMinutes = Duration.between(Instant.parse(log.startedAt), Instant.parse(log.endedAt)).toMinutes().toInt()
        }
        log.json()
    }

    delete("/api/v1/repair-orders/{id}/time-logs/{logId}") {
        need("repair.update")
        val log = s.timeLogs[p(1)]?.takeIf { it.repairOrderId == p(0) } ?: notFound("Time log", p(1))
        s.timeLogs.remove(log.id)
        log.json()
    }

    // ── Status ──

    get("/api/v1/repair-orders/{id}/transitions") {
        val o = order(p(0))
        val allowed = can("repair.change_state", "repair.update")
        mapOf(
            "repairOrderId" to o.id, "currentStatus" to o.status, "version" to o.version,
            "transitions" to STATUS_GRAPH.getValue(o.status).map {
                mapOf("toStatus" to it, "permission" to "repair.change_state", "requiresReason" to (it == "CANCELLED"), "allowed" to allowed)
            },
        )
    }

    patch("/api/v1/repair-orders/{id}/status") {
        idem("repair.status") {
            transition(p(0), str("toStatus", "newStatus", "status"), int("expectedVersion", "version"), str("reason", "note"))
        }
    }

    // ── Items (they do not change the order's version; a new item moves its updatedAt) ──

    post("/api/v1/repair-orders/{id}/items") {
        idem("repair.item.create") {
            need("repair.item.create", "repair.update")
            val o = order(p(0))
            s.checkVersion(o, int("expectedVersion", "expectedOrderVersion"))
            notLocked(o)
            val quantity = dec("quantity")?.takeIf { it.signum() > 0 } ?: validation("quantity must be above 0")
            val price = dec("unitPrice")?.takeIf { it.signum() >= 0 } ?: validation("unitPrice must be 0 or more")
            val item = Item(
                uuid(), o.id, reqStr("type").trim(), str("linkedIssueId")?.ifBlank { null },
                str("referenceId")?.ifBlank { null }, reqStr("description").trim(), quantity, price,
            )
            if (item.isPart()) restock(o, null, 0, s.part(item.referenceId).id, units(quantity))
            s.items[item.id] = s.create(item)
            // The order's version stays, but its updatedAt moves: the pull hands the order on, and the
            // screen that keys on it re-reads the items under their new ids.
            o.updatedAt = item.updatedAt
            s.emit("repair.item.changed", "repair_order_item", item.id)
            mapOf("item" to item.json(), "order" to o.json())
        }
    }

    patch("/api/v1/repair-orders/{id}/items/{itemId}") {
        need("repair.item.create", "repair.update")
        val o = order(p(0))
        val item = item(o, p(1))
        s.checkVersion(o, int("expectedOrderVersion", "expectedVersion"), "expectedOrderVersion")
        s.checkVersion(item, int("expectedItemVersion"), "expectedItemVersion")
        notLocked(o)
        val type = str("type")?.ifBlank { null }?.trim() ?: item.type
        // Absent or null fields stay as they are.
        val referenceId = str("referenceId")?.ifBlank { null } ?: item.referenceId
        val quantity = dec("quantity") ?: item.quantity
        val price = dec("unitPrice") ?: item.unitPrice
        if (quantity.signum() <= 0) validation("quantity must be above 0")
        if (price.signum() < 0) validation("unitPrice must be 0 or more")
        val newPart = referenceId.takeIf { type.equals("PART", ignoreCase = true) }
        restock(o, if (item.isPart()) item.referenceId else null, units(item.quantity), newPart, units(quantity))
        item.type = type
        item.referenceId = referenceId
        item.quantity = quantity
        item.unitPrice = price
        str("linkedIssueId")?.let { item.linkedIssueId = it.ifBlank { null } }
        str("description")?.ifBlank { null }?.let { item.description = it.trim() }
        s.touch(item)
        s.emit("repair.item.changed", "repair_order_item", item.id)
        mapOf("item" to item.json(), "order" to o.json())
    }

    delete("/api/v1/repair-orders/{id}/items/{itemId}") {
        need("repair.item.create", "repair.update")
        val o = order(p(0))
        val item = item(o, p(1))
        s.checkVersion(o, int("expectedOrderVersion", "expectedVersion"), "expectedOrderVersion")
        s.checkVersion(item, int("expectedItemVersion"), "expectedItemVersion")
        notLocked(o)
        restock(o, item.referenceId.takeIf { item.isPart() }, units(item.quantity), null, 0)
        s.items.remove(item.id)
        s.tombstone("repair_order_item", item.id)
        s.emit("repair.item.changed", "repair_order_item", item.id)
        mapOf("id" to item.id, "deleted" to true, "order" to o.json())
    }

    // ── Estimate (lives on the order) ──

    get("/api/v1/repair-orders/{id}/estimate") {
        val o = order(p(0))
        if (o.estimateStatus == null) notFound("Estimate for repair order", o.id)
        o.estimateJson()
    }

    post("/api/v1/repair-orders/{id}/estimate/request") {
        need("repair.update")
        val o = order(p(0))
        s.checkVersion(o, int("expectedVersion"))
        notLocked(o)
        o.estimateStatus = "REQUESTED"
        o.estimateNotes = str("notes")
        o.estimateRequestedAt = s.stamp()
        o.estimateApprovedAt = null
        o.estimateRejectedAt = null
        s.touch(o)
        s.emit("repair.changed", "repair_order", o.id)
        o.estimateJson()
    }

    for (decision in listOf("approve", "reject")) {
        post("/api/v1/repair-orders/{id}/estimate/$decision") {
            need("repair.update")
            val o = order(p(0))
            s.checkVersion(o, int("expectedVersion"))
            if (o.estimateStatus != "REQUESTED") validation("No estimate is awaiting a decision")
            str("reason")?.ifBlank { null }?.let { o.estimateNotes = listOfNotNull(o.estimateNotes, it).joinToString("\n") }
            if (decision == "approve") {
                o.estimateStatus = "APPROVED"
                o.estimateApprovedAt = s.stamp()
            } else {
                o.estimateStatus = "REJECTED"
                o.estimateRejectedAt = s.stamp()
            }
            s.touch(o)
            s.emit("repair.changed", "repair_order", o.id)
            o.estimateJson()
        }
    }
}

// ── Preset suggestions: a small seeded catalogue plus what past orders taught ──

private val SEEDED_PRESETS = mapOf(
    "start_job" to listOf(
        "engine_noise" to ("Engine noise" to "ইঞ্জিনে শব্দ"),
        "not_starting" to ("Engine not starting" to "ইঞ্জিন চালু হচ্ছে না"),
        "brake_problem" to ("Brake problem" to "ব্রেকে সমস্যা"),
        "oil_change" to ("Oil change" to "তেল পরিবর্তন"),
        "battery_issue" to ("Battery issue" to "ব্যাটারির সমস্যা"),
        "ac_not_cooling" to ("AC not cooling" to "এসি ঠান্ডা হচ্ছে না"),
        "general_service" to ("General service" to "সাধারণ সার্ভিস"),
    ),
    "issue" to listOf(
        "brake_pads_worn" to ("Brake pads worn" to "ব্রেক প্যাড ক্ষয়প্রাপ্ত"),
        "spark_plug_faulty" to ("Spark plug faulty" to "স্পার্ক প্লাগ নষ্ট"),
        "clutch_plate_worn" to ("Clutch plate worn" to "ক্লাচ প্লেট ক্ষয়প্রাপ্ত"),
        "battery_weak" to ("Battery weak" to "ব্যাটারি দুর্বল"),
        "coolant_leak" to ("Coolant leak" to "কুল্যান্ট লিক"),
        "air_filter_dirty" to ("Air filter dirty" to "এয়ার ফিল্টার ময়লা"),
    ),
)

private fun Call.presets(): Map<String, Any?> {
    val context = query["context"]?.trim()?.ifBlank { null } ?: validation("context is required")
    val q = query["q"]?.trim()?.ifBlank { null }
    val make = query["make"]?.trim()?.ifBlank { null }
    val model = query["model"]?.trim()?.ifBlank { null }
    val bangla = query["locale"].equals("bn", ignoreCase = true)
    val type = if (context == "issue") "ISSUE" else "COMPLAINT"
    fun matches(label: String) = q == null || label.contains(q, ignoreCase = true)
    fun item(id: String, label: String, group: String, source: String, weight: Double) = mapOf(
        "id" to id, "label" to label, "type" to type, "domains" to emptyList<String>(), "parentGroup" to group,
        "source" to source, "weight" to weight, "reasons" to emptyList<String>(),
    )

    val seedKey = if (context == "issue") "likely_issues" else "common_complaints"
    val seeded = SEEDED_PRESETS[context].orEmpty()
        .filter { (_, labels) -> matches(labels.first) || matches(labels.second) }
        .mapIndexed { i, (id, labels) -> item(id, if (bangla) labels.second else labels.first, seedKey, "SEED", 1.0 - i * 0.05) }

    // Learned: complaints (start_job) or diagnosis issues (issue) of past orders, by frequency.
    val learned = HashMap<String, Pair<String, Double>>()
    for (o in s.orders.values) {
        val v = s.vehicles[o.vehicleId]
        val boost = if ((make != null && v?.make.equals(make, true)) || (model != null && v?.model.equals(model, true))) 1.0 else 0.0
        val labels = if (context == "issue") o.diagnosisIssues.mapNotNull { it["issue"] as? String } else listOf(o.complaint)
        for (label in labels.map { it.trim() }.filter { it.isNotEmpty() && matches(it) }) {
            val key = label.lowercase()
            val (kept, weight) = learned[key] ?: (label to 0.0)
            learned[key] = kept to weight + 1.0 + boost
        }
    }
    val learnedItems = learned.entries.sortedByDescending { it.value.second }.take(10).map { (key, value) ->
        item("history:${key.hashCode().toUInt()}", value.first, "suggestions", "HISTORY", value.second)
    }

    val groups = listOfNotNull(
        seeded.takeIf { it.isNotEmpty() }?.let {
            mapOf("key" to seedKey, "label" to if (context == "issue") "Likely issues" else "Common complaints",
                "display" to "chips", "priority" to 1, "items" to it)
        },
        learnedItems.takeIf { it.isNotEmpty() }?.let {
            mapOf("key" to "suggestions", "label" to "Suggestions", "display" to "chips", "priority" to 2, "items" to it)
        },
    )
    return mapOf(
        "contractVersion" to 1, "context" to context, "workshopType" to s.garage.workshopType,
        "domains" to emptyList<String>(), "groups" to groups,
        "meta" to mapOf(
            "usedHistory" to learnedItems.isNotEmpty(), "usedLearningMemory" to false, "usedTextMatch" to (q != null),
            "usedVehicleContext" to (make != null || model != null), "engineVersion" to 1,
        ),
    )
}
