package com.belterix.stub.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

// ── Small helpers ─────────────────────────────────────────────────────────────

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Fixed-width ISO instant with milliseconds, so that timestamps sort correctly as strings. */
fun iso(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis))
fun isoNow(): String = iso(System.currentTimeMillis())

/** Parses an ISO instant, an offset date-time or epoch millis; null when it is none of them. */
fun parseInstant(text: String?): Instant? {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return null
    if (t.all { it.isDigit() }) return Instant.ofEpochMilli(t.toLong())
    return runCatching { Instant.parse(t) }.getOrNull() ?: runCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
}

fun uuid(): String = UUID.randomUUID().toString()

fun toDecimal(v: Any?): BigDecimal? = when (v) {
    is Number -> BigDecimal(v.toString())
    is String -> v.trim().toBigDecimalOrNull()
    else -> null
}

/** Plain decimal text without trailing zeros ("3000", "12.5"), as the client renders amounts. */
fun BigDecimal.str(): String = setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** Whole stock units for a (possibly fractional) quantity. */
fun units(q: BigDecimal): Int = q.setScale(0, RoundingMode.UP).toInt()

/** Plate key for matching: Bengali digits become ASCII, case and separators are dropped. */
fun compactPlate(plate: String?): String = plate.orEmpty().map { c ->
    if (c in '০'..'৯') '0' + (c - '০') else c.uppercaseChar()
}.filter { it.isLetterOrDigit() }.joinToString("")

// ── Rows ──────────────────────────────────────────────────────────────────────

/** A versioned row: version starts at 1 and [Store.touch] raises it by 1 per change. */
abstract class Row(val id: String) {
    var version = 1
    var updatedAt = ""
}

class Role(val id: String, val name: String, val permissions: List<String>)

class User(
    val id: String,
    var email: String,
    val name: String,
    var password: String,
    val pin: String,
    val roleIds: MutableList<String>,
    var isActive: Boolean = true,
) {
    var tokenVersion = 1
    fun isAdmin(s: Store) = roleIds.mapNotNull { s.roles[it]?.name?.uppercase() }.any { "OWNER" in it || "ADMIN" in it }
}

class Customer(id: String, var name: String, var phone: String?, var email: String?, var address: String?) : Row(id) {
    fun json() = mapOf(
        "id" to id, "name" to name, "phone" to phone, "email" to email, "address" to address,
        "version" to version, "updatedAt" to updatedAt,
    )
}

class Vehicle(
    id: String, var customerId: String?, var make: String, var model: String,
    var year: Int?, var vin: String?, var plateNumber: String?,
) : Row(id) {
    fun json() = mapOf(
        "id" to id, "customerId" to customerId, "make" to make, "model" to model, "year" to year,
        "vin" to vin, "plateNumber" to plateNumber, "version" to version, "updatedAt" to updatedAt,
    )
}

class Reminder(
    val id: String, val vehicleId: String, val customerId: String, val reminderDate: String,
    val type: String, val channel: String, val notes: String?,
) {
    var status = "PENDING"
    fun json() = mapOf(
        "id" to id, "vehicleId" to vehicleId, "customerId" to customerId, "reminderDate" to reminderDate,
        "type" to type, "status" to status, "channel" to channel, "notes" to notes,
    )
}

class RepairOrder(id: String, var vehicleId: String, var complaint: String) : Row(id) {
    var diagnosisIssues: List<Map<String, Any?>> = emptyList()
    var priority = "NORMAL"
    var status = "DRAFT"
    var mileage: Int? = null
    var assignedTo: String? = null
    var checklist: List<Map<String, Any?>> = emptyList()
    var recommendations: List<Any?> = emptyList()
    var createdAt = ""
    var completedAt: String? = null
    var estimateStatus: String? = null
    var estimateNotes: String? = null
    var estimateRequestedAt: String? = null
    var estimateApprovedAt: String? = null
    var estimateRejectedAt: String? = null

    /** True after its invoice was voided and the parts went back on the shelf. */
    var stockReleased = false

    fun json() = mapOf(
        "id" to id, "vehicleId" to vehicleId, "complaint" to complaint, "diagnosisIssues" to diagnosisIssues,
        "priority" to priority, "status" to status, "mileage" to mileage, "inspectionChecklist" to checklist,
        "recommendations" to recommendations, "assignedTo" to assignedTo, "sourceEstimateId" to null,
        "sourceEstimateNumber" to null, "estimateStatus" to estimateStatus, "version" to version,
        "createdAt" to createdAt, "updatedAt" to updatedAt,
    )

    fun estimateJson() = mapOf(
        "id" to id, "estimateStatus" to estimateStatus, "estimateNotes" to estimateNotes,
        "estimateRequestedAt" to estimateRequestedAt, "estimateApprovedAt" to estimateApprovedAt,
        "estimateRejectedAt" to estimateRejectedAt, "version" to version,
    )
}

class Item(
    id: String, val repairOrderId: String, var type: String, var linkedIssueId: String?,
    var referenceId: String?, var description: String, var quantity: BigDecimal, var unitPrice: BigDecimal,
) : Row(id) {
    val total get() = quantity * unitPrice
    fun isPart() = type.equals("PART", ignoreCase = true) && referenceId != null
    fun json() = mapOf(
        "id" to id, "repairOrderId" to repairOrderId, "type" to type, "linkedIssueId" to linkedIssueId,
        "referenceId" to referenceId, "description" to description, "quantity" to quantity.str(),
        "unitPrice" to unitPrice.str(), "totalPrice" to total.str(), "version" to version, "updatedAt" to updatedAt,
    )
}

class TimeLog(val id: String, val repairOrderId: String, val mechanicId: String?, val startedAt: String) {
    var endedAt: String? = null
    var durationMinutes: Int? = null
    fun json() = mapOf(
        "id" to id, "repairOrderId" to repairOrderId, "mechanicId" to mechanicId, "startedAt" to startedAt,
        "endedAt" to endedAt, "durationMinutes" to durationMinutes,
    )
}

class Part(
    id: String, var name: String, var sku: String?, var barcode: String?,
    var unitCost: BigDecimal, var unitPrice: BigDecimal, var minimumStock: Int,
) : Row(id) {
    var isActive = true
    var stock = 0
    var avgCost: BigDecimal = unitCost
    fun json() = mapOf(
        "id" to id, "name" to name, "sku" to sku, "barcode" to barcode, "unitCost" to unitCost.str(),
        "unitPrice" to unitPrice.str(), "minimumStock" to minimumStock, "isActive" to isActive,
        "updatedAt" to updatedAt, "currentStock" to stock, "avgCost" to avgCost.str(),
        "stockSnapshot" to mapOf("currentStock" to stock, "avgCost" to avgCost.str()),
    )
}

class Txn(
    val id: String, val partId: String, val referenceType: String, val referenceId: String?,
    val quantityChange: Int, val unitCost: BigDecimal, val reason: String?, val createdAt: String,
) {
    fun json() = mapOf(
        "id" to id, "partId" to partId, "referenceType" to referenceType, "referenceId" to referenceId,
        "quantityChange" to quantityChange, "unitCost" to unitCost.str(),
        "totalCost" to (unitCost * BigDecimal(Math.abs(quantityChange))).str(), "reason" to reason,
        "createdAt" to createdAt,
    )
}

class Line(val id: String, val partId: String?, val description: String, val quantity: BigDecimal, val unitPrice: BigDecimal) {
    val total get() = quantity * unitPrice
}

class Invoice(
    id: String, val invoiceNumber: String, val repairOrderId: String?, val vehicleId: String?,
    val customerId: String?, val customerName: String?,
) : Row(id) {
    var status = "DRAFT"
    var lines: List<Line> = emptyList()
    var discount: BigDecimal = BigDecimal.ZERO
    var tax: BigDecimal = BigDecimal.ZERO
    var paid: BigDecimal = BigDecimal.ZERO
    var createdAt = ""
    var issuedAt: String? = null
    var dueDate: String? = null
    var note: String? = null
    val subtotal get() = lines.fold(BigDecimal.ZERO) { a, l -> a + l.total }
    val total get() = subtotal - discount + tax
    val due get() = (total - paid).max(BigDecimal.ZERO)

    /** UNPAID, PARTIAL or PAID from the amounts; DRAFT and VOID stay as they are. */
    fun settle() {
        if (status == "DRAFT" || status == "VOID") return
        status = when {
            paid.signum() > 0 && paid >= total -> "PAID"
            total.signum() <= 0 -> "PAID"
            paid.signum() > 0 -> "PARTIAL"
            else -> "UNPAID"
        }
    }
}

class Payment(
    val id: String, val invoiceId: String, val amount: BigDecimal, val method: String,
    val referenceNumber: String?, val clientMutationId: String?, val createdAt: String,
) {
    fun json() = mapOf(
        "id" to id, "invoiceId" to invoiceId, "amount" to amount.str(), "method" to method,
        "referenceNumber" to referenceNumber, "clientMutationId" to clientMutationId, "createdAt" to createdAt,
    )
}

class Tombstone(val entityType: String, val entityId: String, val deletedAt: String) {
    fun json() = mapOf("entityType" to entityType, "entityId" to entityId, "deletedAt" to deletedAt)
}

class Event(val seq: Long, val id: String, val type: String, val entityType: String?, val entityId: String?, val occurredAt: String) {
    fun json() = mapOf("id" to id, "type" to type, "entityType" to entityType, "entityId" to entityId, "occurredAt" to occurredAt)
}

class VoiceLog(val id: String, val userId: String, val transcript: String, val intent: String?, val status: String, val riskLevel: String?, val createdAt: String) {
    fun json() = mapOf(
        "id" to id, "transcript" to transcript, "interpretedIntent" to intent, "executionStatus" to status,
        "riskLevel" to riskLevel, "createdAt" to createdAt,
    )
}

class VoiceToken(val token: String, val userId: String, val transcript: String, val expiresAt: Long)

class Garage {
    var id = "garage-1"
    var name = "BelteRix Demo Garage"
    var legalName: String? = "BelteRix Demo Garage Ltd."
    var address: String? = "12 Workshop Road, Dhaka"
    var phone: String? = "+8801700000000"
    var secondaryPhone: String? = null
    var logoUrl: String? = null
    var taxId: String? = null
    var invoiceNote: String? = "Thank you for your business."
    var workshopType = "AUTO"
    var networkSharingEnabled = false
    fun json() = mapOf(
        "id" to id, "name" to name, "legalName" to legalName, "address" to address, "phone" to phone,
        "secondaryPhone" to secondaryPhone, "logoUrl" to logoUrl, "taxId" to taxId, "invoiceNote" to invoiceNote,
        "workshopType" to workshopType, "networkSharingEnabled" to networkSharingEnabled,
    )
}

// ── Seed file (users.json) ────────────────────────────────────────────────────

data class SeedRole(val id: String, val name: String, val permissions: List<String>)
data class SeedUser(
    val id: String, val email: String, val name: String, val password: String, val pin: String,
    val roles: List<String>, val isActive: Boolean = true,
)
data class Seed(val roles: List<SeedRole>, val users: List<SeedUser>)

// ── The store ─────────────────────────────────────────────────────────────────

/** Everything the stand-in knows, in memory. Callers hold its monitor (synchronized(store)). */
class Store {
    companion object {
        val DOMAINS = listOf("customers", "vehicles", "repairOrders", "repairOrderItems", "invoices", "payments", "parts", "inventoryTransactions")
        val CLOSE = Event(-1, "", "", null, null, "")
        private const val RING = 1000
        private const val TOKEN_SECONDS = 30L * 24 * 3600

        fun seeded(): Store {
            val text = Store::class.java.getResourceAsStream("/users.json")!!.readBytes().toString(Charsets.UTF_8)
            val seed = Json.moshi.adapter(Seed::class.java).fromJson(text)!!
            return Store().apply {
                seed.roles.forEach { roles[it.id] = Role(it.id, it.name, it.permissions) }
                seed.users.forEach {
                    users[it.id] = User(it.id, it.email.lowercase(), it.name, it.password, it.pin, it.roles.toMutableList(), it.isActive)
                }
            }
        }
    }

    private val bootId = System.currentTimeMillis()
    private var lastStamp = 0L
    private var eventSeq = 0L
    private var invoiceSeq = 0

    val garage = Garage()
    val roles = LinkedHashMap<String, Role>()
    val users = LinkedHashMap<String, User>()
    val refreshTokens = HashMap<String, String>()
    val resetCodes = HashMap<String, Pair<String, Long>>()
    val customers = LinkedHashMap<String, Customer>()
    val vehicles = LinkedHashMap<String, Vehicle>()
    val reminders = LinkedHashMap<String, Reminder>()
    val orders = LinkedHashMap<String, RepairOrder>()
    val items = LinkedHashMap<String, Item>()
    val timeLogs = LinkedHashMap<String, TimeLog>()
    val parts = LinkedHashMap<String, Part>()
    val txns = LinkedHashMap<String, Txn>()
    val invoices = LinkedHashMap<String, Invoice>()
    val payments = LinkedHashMap<String, Payment>()
    val vehicleEvents = LinkedHashMap<String, Map<String, Any?>>()
    val deviceHealth = LinkedHashMap<String, Map<String, Any?>>()
    val telemetry = LinkedHashMap<String, Map<String, Any?>>()
    val voiceLogs = mutableListOf<VoiceLog>()
    val voiceTokens = HashMap<String, VoiceToken>()
    val tombstones = mutableListOf<Tombstone>()
    val idempotent = HashMap<String, Any?>()
    private val ring = ArrayDeque<Event>()
    val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<Event>>()

    /** A strictly increasing server timestamp (logical clock), so that no two changes share one. */
    fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return iso(lastStamp)
    }

    fun <T : Row> create(row: T): T = row.apply { updatedAt = stamp() }
    fun touch(row: Row) {
        row.version += 1
        row.updatedAt = stamp()
    }

    fun checkVersion(row: Row, expected: Int?, field: String = "expectedVersion") {
        if (expected == null) validation("$field is required")
        if (expected != row.version) {
            throw ApiError(409, "VERSION_CONFLICT", "Version mismatch: expected $expected, current ${row.version}", mapOf("currentVersion" to row.version))
        }
    }

    fun nextInvoiceNumber() = "INV-%06d".format(++invoiceSeq)

    // ── Users and tokens ──

    fun permissionsOf(u: User): List<String> = u.roleIds.mapNotNull { roles[it] }.flatMap { it.permissions }.distinct()
    fun roleName(u: User): String = u.roleIds.firstNotNullOfOrNull { roles[it]?.name }.orEmpty()

    fun userJson(u: User) = mapOf(
        "id" to u.id, "email" to u.email, "name" to u.name, "role" to roleName(u), "isActive" to u.isActive,
        "roles" to u.roleIds.mapNotNull { roles[it] }.map { mapOf("roleId" to it.id, "name" to it.name) },
        "permissions" to permissionsOf(u),
    )

    fun issueTokens(u: User): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        val access = Jwt.sign(
            mapOf(
                "sub" to u.id, "email" to u.email, "name" to u.name, "role" to roleName(u),
                "permissions" to permissionsOf(u), "workshopType" to garage.workshopType, "garageId" to garage.id,
                "tokenVersion" to u.tokenVersion, "typ" to "access", "iat" to now, "exp" to now + TOKEN_SECONDS,
            ),
        )
        val refresh = uuid() + uuid().replace("-", "")
        refreshTokens[refresh] = u.id
        return mapOf("accessToken" to access, "refreshToken" to refresh)
    }

    fun authenticate(token: String?): User? {
        val claims = token?.let { Jwt.verify(it) } ?: return null
        val u = users[claims["sub"] as? String] ?: return null
        val tv = (claims["tokenVersion"] as? Number)?.toInt()
        return u.takeIf { it.isActive && tv == it.tokenVersion }
    }

    // ── Stock ──

    /** Moves [delta] units of [part] and records the transaction; stock never goes below 0. */
    fun moveStock(part: Part, delta: Int, refType: String, refId: String?, reason: String?, unitCost: BigDecimal = part.avgCost): Txn {
        requireStock(part, -delta)
        part.stock += delta
        touch(part)
        val txn = Txn(uuid(), part.id, refType, refId, delta, unitCost, reason, part.updatedAt)
        txns[txn.id] = txn
        emit("inventory.transaction.changed", "inventory_transaction", txn.id)
        emit("inventory.part.changed", "part", part.id)
        return txn
    }

    fun requireStock(part: Part, needed: Int) {
        if (needed > part.stock) {
            throw ApiError(
                422, "INSUFFICIENT_STOCK", "Not enough stock for ${part.name}: ${part.stock} available, $needed needed",
                mapOf("partId" to part.id, "available" to part.stock, "requested" to needed),
            )
        }
    }

    fun part(id: String?): Part = parts[id] ?: notFound("Part", id)

    // ── Invoices ──

    fun invoiceJson(inv: Invoice): Map<String, Any?> {
        val vehicle = inv.vehicleId?.let { vehicles[it] }
        val customer = (inv.customerId ?: vehicle?.customerId)?.let { customers[it] }
        val vehicleJson = vehicle?.let {
            mapOf(
                "id" to it.id, "plateNumber" to it.plateNumber, "make" to it.make, "model" to it.model,
                "customer" to mapOf("name" to (customer?.name ?: inv.customerName)),
            )
        }
        val order = inv.repairOrderId?.let { orders[it] }
        return mapOf(
            "id" to inv.id, "repairOrderId" to inv.repairOrderId, "vehicleId" to inv.vehicleId,
            "invoiceNumber" to inv.invoiceNumber, "version" to inv.version, "status" to inv.status,
            "subtotal" to inv.subtotal.str(), "discountType" to "FIXED", "discountRate" to null,
            "discountAmount" to inv.discount.str(), "pricingMode" to "EXCLUSIVE", "taxType" to "FIXED",
            "taxName" to null, "taxRate" to null, "taxFixedAmount" to inv.tax.str(), "taxAmount" to inv.tax.str(),
            "roundingAdjustment" to "0", "terms" to garage.invoiceNote, "totalAmount" to inv.total.str(),
            "paidAmount" to inv.paid.str(), "dueDate" to inv.dueDate, "createdAt" to inv.createdAt,
            "issuedAt" to inv.issuedAt, "updatedAt" to inv.updatedAt,
            "customerNameSnapshot" to (inv.customerName ?: customer?.name),
            "vehicle" to vehicleJson,
            "repairOrder" to order?.let {
                mapOf("id" to it.id, "complaint" to it.complaint, "diagnosisIssues" to it.diagnosisIssues, "vehicle" to vehicleJson)
            },
            "lines" to inv.lines.map {
                mapOf(
                    "id" to it.id, "partId" to it.partId, "description" to it.description, "quantity" to it.quantity.toDouble(),
                    "unitPrice" to it.unitPrice.toDouble(), "totalPrice" to it.total.toDouble(),
                )
            },
        )
    }

    fun liveInvoiceFor(orderId: String) = invoices.values.firstOrNull { it.repairOrderId == orderId && it.status != "VOID" }

    // ── Sync ──

    /** (updatedAt, id, item) rows of one sync domain, as the pull returns them. */
    fun domainRows(domain: String): List<Triple<String, String, Map<String, Any?>>> = when (domain) {
        "customers" -> customers.values.map { Triple(it.updatedAt, it.id, it.json()) }
        "vehicles" -> vehicles.values.map { Triple(it.updatedAt, it.id, it.json()) }
        "repairOrders" -> orders.values.map { Triple(it.updatedAt, it.id, it.json()) }
        "repairOrderItems" -> items.values.map { Triple(it.updatedAt, it.id, it.json()) }
        "invoices" -> invoices.values.map { Triple(it.updatedAt, it.id, invoiceJson(it)) }
        "payments" -> payments.values.map { Triple(it.createdAt, it.id, it.json()) }
        "parts" -> parts.values.map { Triple(it.updatedAt, it.id, it.json()) }
        "inventoryTransactions" -> txns.values.map { Triple(it.createdAt, it.id, it.json()) }
        else -> emptyList()
    }

    fun tombstone(entityType: String, entityId: String) {
        tombstones += Tombstone(entityType, entityId, stamp())
    }

    // ── Realtime events ──

    fun emit(type: String, entityType: String?, entityId: String?) {
        val seq = ++eventSeq
        val e = Event(seq, "$bootId-$seq", type, entityType, entityId, isoNow())
        ring.addLast(e)
        if (ring.size > RING) ring.removeFirst()
        subscribers.forEach { it.offer(e) }
    }

    /** Events after [id], or null when [id] is from another run or older than the buffer. */
    fun eventsAfter(id: String): List<Event>? {
        val boot = id.substringBefore('-', "").toLongOrNull()
        val seq = id.substringAfter('-', "").toLongOrNull()
        if (boot != bootId || seq == null || seq > eventSeq) return null
        val first = ring.firstOrNull()?.seq ?: (eventSeq + 1)
        if (seq < first - 1) return null
        return ring.filter { it.seq > seq }
    }

    fun lastEventId(): String? = ring.lastOrNull()?.id

    fun closeStreams() = subscribers.forEach { it.offer(CLOSE) }
}
