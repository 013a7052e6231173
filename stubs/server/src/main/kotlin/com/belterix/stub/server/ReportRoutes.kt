package com.belterix.stub.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64

private val TOMBSTONE_DOMAIN = mapOf(
    "customer" to "customers", "vehicle" to "vehicles", "repair_order" to "repairOrders",
    "repair_order_item" to "repairOrderItems", "invoice" to "invoices", "part" to "parts",
)

/** Report days are the garage's calendar days, in the zone that the app dates them by (ReportSummaryLoader). */
private val REPORT_ZONE = ZoneId.of("Asia/Dhaka")

private fun sum(amounts: List<BigDecimal>): BigDecimal = amounts.fold(BigDecimal.ZERO, BigDecimal::add)

/** Invoices that count as billed: issued and not void. */
private fun Store.billed() = invoices.values.filter { it.status != "DRAFT" && it.status != "VOID" && it.issuedAt != null }

fun Router.reportRoutes() {
    // ── Sync ──

    get("/api/v1/sync/pull") {
        val asked = (query["domains"] ?: query["domain"]).orEmpty().split(',').map { it.trim() }.filter { it in Store.DOMAINS }
        val domains = asked.ifEmpty { Store.DOMAINS }
        val limit = (query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
        // The cursor carries the first page's serverTime and the (updatedAt|domain|id) key of the last row sent.
        val cursor = query["cursor"]?.takeIf { it.isNotBlank() }?.let {
            runCatching { String(Base64.getUrlDecoder().decode(it)).split('\n', limit = 2) }.getOrNull()?.takeIf { p -> p.size == 2 }
                ?: validation("Invalid cursor")
        }
        val serverTime = cursor?.get(0) ?: s.stamp()
        val after = parseInstant(query["updated_after"] ?: query["updatedAfter"])?.let { iso(it.toEpochMilli()) } ?: ""

        class Entry(val key: String, val domain: String, val json: Map<String, Any?>)
        val rows = domains.flatMap { d ->
            s.domainRows(d).map { (ts, id, json) -> ts to Entry("$ts|$d|$id", d, json) }
        } + s.tombstones.filter { TOMBSTONE_DOMAIN[it.entityType] in domains }.map {
            it.deletedAt to Entry("${it.deletedAt}|~|${it.entityType}:${it.entityId}", "~", it.json())
        }
        val pending = rows.filter { it.first > after && it.first <= serverTime }.map { it.second }
            .sortedBy { it.key }.filter { cursor == null || it.key > cursor[1] }
        val page = pending.take(limit)
        val hasMore = pending.size > limit
        val changes = Store.DOMAINS.associateWith { mutableListOf<Map<String, Any?>>() }
        page.filter { it.domain != "~" }.forEach { changes.getValue(it.domain) += it.json }
        mapOf(
            "serverTime" to serverTime,
            "changes" to changes,
            "tombstones" to page.filter { it.domain == "~" }.map { it.json },
            "hasMore" to hasMore,
            "nextCursor" to if (hasMore) Base64.getUrlEncoder().encodeToString("$serverTime\n${page.last().key}".toByteArray()) else null,
            "metrics" to mapOf("sync_duration_ms" to 0, "entities_updated_count" to page.size),
        )
    }

    get("/api/v1/sync/summary") {
        mapOf("serverTime" to s.stamp(), "counts" to Store.DOMAINS.associateWith { s.domainRows(it).size })
    }

    // ── Realtime replay (the stream itself is served in StubServer.kt) ──

    get("/api/v1/realtime/replay") {
        val since = (query["sinceId"] ?: query["since"] ?: query["lastEventId"]).orEmpty().trim()
        if (since.isEmpty()) return@get mapOf("events" to emptyList<Any>(), "nextSinceId" to s.lastEventId())
        val events = s.eventsAfter(since)
            ?: throw ApiError(410, "REPLAY_EXPIRED", "Events after $since are no longer available; run a full sync")
        val page = events.take(300)
        mapOf("events" to page.map { it.json() }, "nextSinceId" to (page.lastOrNull()?.id ?: since))
    }

    // ── Dashboards ──

    get("/api/v1/profiles/dashboard/summary") {
        val zone = REPORT_ZONE
        val fromDate = runCatching { LocalDate.parse(query["fromDate"]) }.getOrNull() ?: validation("fromDate must be yyyy-MM-dd")
        val toDate = runCatching { LocalDate.parse(query["toDate"]) }.getOrNull() ?: validation("toDate must be yyyy-MM-dd")
        val from = fromDate.atStartOfDay(zone).toInstant()
        val to = toDate.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)
        fun inRange(ts: String?) = ts != null && Instant.parse(ts).let { !it.isBefore(from) && !it.isAfter(to) }
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val billed = s.billed().filter { inRange(it.issuedAt) }.sortedByDescending { it.issuedAt }
        mapOf(
            "range" to mapOf("fromDate" to fromDate.toString(), "toDate" to toDate.toString(), "from" to iso(from.toEpochMilli()), "to" to iso(to.toEpochMilli())),
            "jobsFinished" to s.orders.values.count { inRange(it.completedAt) },
            "totalBilled" to sum(billed.map { it.total }).toDouble(),
            "pagination" to mapOf("page" to page, "limit" to limit, "total" to billed.size),
            "invoices" to billed.drop((page - 1) * limit).take(limit).map {
                mapOf("invoiceId" to it.id, "invoiceNumber" to it.invoiceNumber, "plateNumber" to s.vehicles[it.vehicleId]?.plateNumber, "amount" to it.total.toDouble())
            },
        )
    }

    get("/api/v1/profiles/dashboard/owner") {
        need("report.view_financial")
        ownerDashboard()
    }

    // ── Exports ──

    get("/api/v1/reports/repairs.csv") {
        need("report.view_financial")
        val rows = s.orders.values.sortedBy { it.createdAt }.map { o ->
            val v = s.vehicles[o.vehicleId]
            val inv = s.liveInvoiceFor(o.id)
            listOf(
                o.id, o.createdAt, v?.plateNumber, v?.customerId?.let { s.customers[it]?.name }, o.status, o.complaint,
                sum(s.items.values.filter { it.repairOrderId == o.id }.map { it.total }).str(), inv?.invoiceNumber, inv?.status,
            )
        }
        csv(listOf("id", "createdAt", "plateNumber", "customer", "status", "complaint", "itemsTotal", "invoiceNumber", "invoiceStatus"), rows)
    }

    get("/api/v1/reports/payments.csv") {
        need("report.view_financial")
        val rows = s.payments.values.sortedBy { it.createdAt }.map {
            listOf(it.id, it.createdAt, s.invoices[it.invoiceId]?.invoiceNumber, it.amount.str(), it.method, it.referenceNumber, it.clientMutationId)
        }
        csv(listOf("id", "createdAt", "invoiceNumber", "amount", "method", "referenceNumber", "clientMutationId"), rows)
    }

    get("/api/v1/reports/export.json") {
        need("report.view_financial")
        val dump = linkedMapOf<String, Any?>("exportedAt" to isoNow(), "garage" to s.garage.json())
        Store.DOMAINS.forEach { d -> dump[d] = s.domainRows(d).map { it.third } }
        Reply(200, Json.write(dump).toByteArray(), "application/json; charset=utf-8")
    }
}

private fun csv(header: List<String>, rows: List<List<String?>>): Reply {
    fun cell(v: String?) = v.orEmpty().let { if (it.any { c -> c == ',' || c == '"' || c == '\n' }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
    val text = (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n") { r -> r.joinToString(",") { cell(it) } }
    return Reply(200, text.toByteArray(), "text/csv; charset=utf-8")
}

private fun Call.ownerDashboard(): Map<String, Any?> {
    val zone = REPORT_ZONE
    val today = LocalDate.now(zone)
    val months = (5 downTo 0).map { YearMonth.from(today).minusMonths(it.toLong()) }
    val periodStart = months.first().atDay(1).atStartOfDay(zone).toInstant()
    fun month(ts: String) = YearMonth.from(Instant.parse(ts).atZone(zone))
    val billed = s.billed()
    val payments = s.payments.values.filter { s.invoices[it.invoiceId]?.status != "VOID" }

    val aging = linkedMapOf("0_7" to BigDecimal.ZERO, "8_30" to BigDecimal.ZERO, "31_60" to BigDecimal.ZERO, "60_plus" to BigDecimal.ZERO)
    billed.filter { it.due.signum() > 0 }.forEach {
        val days = ChronoUnit.DAYS.between(Instant.parse(it.issuedAt).atZone(zone).toLocalDate(), today)
        val bucket = when { days <= 7 -> "0_7"; days <= 30 -> "8_30"; days <= 60 -> "31_60"; else -> "60_plus" }
        aging[bucket] = aging.getValue(bucket) + it.due
    }

    val topCustomers = billed.filter { it.customerId != null }.groupBy { it.customerId!! }.map { (id, list) ->
        val c = s.customers[id]
        val invoiced = sum(list.map { it.total })
        val paid = sum(list.map { it.paid })
        mapOf(
            "customerId" to id, "name" to (c?.name ?: list.first().customerName ?: "Customer"), "phone" to c?.phone,
            "totalInvoiced" to invoiced.str(), "totalPaid" to paid.str(), "outstanding" to (invoiced - paid).str(),
        ) to invoiced
    }.sortedByDescending { it.second }.take(5).map { it.first }

    val mechanics = s.orders.values.filter { it.assignedTo != null && it.completedAt != null }.groupBy { it.assignedTo!! }
        .map { (id, list) ->
            val u = s.users[id]
            val invoiced = sum(list.mapNotNull { s.liveInvoiceFor(it.id) }.filter { it.status != "DRAFT" }.map { it.total })
            mapOf("mechanicId" to id, "name" to (u?.name ?: u?.email ?: id), "completedCount" to list.size, "totalInvoiced" to invoiced.str())
        }.sortedByDescending { it["completedCount"] as Int }

    val profitability = billed.filter { it.repairOrderId != null }.sortedByDescending { it.issuedAt }.take(10).map { inv ->
        val cost = sum(inv.lines.mapNotNull { l -> l.partId?.let { s.parts[it] }?.let { it.avgCost * l.quantity } })
        val profit = inv.total - cost
        val margin = if (inv.total.signum() > 0) profit.multiply(BigDecimal(100)).divide(inv.total, 2, RoundingMode.HALF_UP).toDouble() else 0.0
        mapOf(
            "repairOrderId" to inv.repairOrderId, "invoiceNumber" to inv.invoiceNumber,
            "plateNumber" to (s.vehicles[inv.vehicleId]?.plateNumber ?: ""), "totalAmount" to inv.total.str(),
            "costTotal" to cost.str(), "profit" to profit.str(), "margin" to margin,
        )
    }

    return mapOf(
        "periodStart" to iso(periodStart.toEpochMilli()),
        "periodEnd" to isoNow(),
        "monthlyRevenue" to months.map { m ->
            mapOf(
                "month" to m.toString(),
                "totalInvoiced" to sum(billed.filter { month(it.issuedAt!!) == m }.map { it.total }).str(),
                "totalPaid" to sum(payments.filter { month(it.createdAt) == m }.map { it.amount }).str(),
            )
        },
        "outstandingAging" to aging.mapValues { it.value.str() },
        "paymentMethods" to payments.filter { !Instant.parse(it.createdAt).isBefore(periodStart) }.groupBy { it.method }
            .map { (method, list) -> mapOf("method" to method, "total" to sum(list.map { it.amount }).str()) },
        "paymentMethodSince" to iso(periodStart.toEpochMilli()),
        "topCustomers" to topCustomers,
        "mechanicLeaderboard" to mechanics,
        "repairProfitability" to profitability,
    )
}
