package com.belterix.stub.server

/** Customers, vehicles, reminders, vehicle events, device health and sync telemetry. */
fun Router.directoryRoutes() {
    fun Call.customer(id: String?) = s.customers[id] ?: notFound("Customer", id)
    fun Call.vehicle(id: String?) = s.vehicles[id] ?: notFound("Vehicle", id)
    fun Call.plateTaken(plate: String?, exceptId: String?) {
        val key = compactPlate(plate)
        if (key.isNotEmpty() && s.vehicles.values.any { it.id != exceptId && compactPlate(it.plateNumber) == key }) {
            throw ApiError(409, "DUPLICATE_ENTITY", "Vehicle with this plate already exists")
        }
    }

    // ── Customers ──

    get("/api/v1/customers") {
        need("customer.read", "customer.create")
        s.customers.values.map { it.json() }
    }

    post("/api/v1/customers") {
        need("customer.create")
        val id = str("id")?.takeIf { it.isNotBlank() } ?: uuid()
        s.customers[id]?.let { return@post it.json() }
        val c = s.create(Customer(id, reqStr("name").trim(), str("phone"), str("email"), str("address")))
        s.customers[id] = c
        s.emit("customer.changed", "customer", id)
        c.json()
    }

    patch("/api/v1/customers/{id}") {
        need("customer.create")
        val c = customer(p(0))
        s.checkVersion(c, int("expectedVersion"))
        str("name")?.takeIf { it.isNotBlank() }?.let { c.name = it.trim() }
        str("phone")?.let { c.phone = it }
        str("email")?.let { c.email = it }
        str("address")?.let { c.address = it }
        s.touch(c)
        s.emit("customer.changed", "customer", c.id)
        c.json()
    }

    delete("/api/v1/customers/{id}") {
        need("customer.create")
        val c = customer(p(0))
        s.checkVersion(c, int("expectedVersion"))
        if (s.vehicles.values.any { it.customerId == c.id }) validation("Customer ${c.name} still owns vehicles")
        s.customers.remove(c.id)
        s.tombstone("customer", c.id)
        s.emit("customer.changed", "customer", c.id)
        mapOf("id" to c.id, "deleted" to true)
    }

    // ── Vehicles ──

    get("/api/v1/vehicles") {
        need("vehicle.read", "vehicle.create", "vehicle.update")
        s.vehicles.values.map { it.json() }
    }

    post("/api/v1/vehicles/quick-create") {
        need("vehicle.create")
        val plate = reqStr("plateNumber").trim()
        val key = compactPlate(plate)
        s.vehicles.values.firstOrNull { compactPlate(it.plateNumber) == key }?.let { return@post it.json() }
        val v = s.create(Vehicle(uuid(), null, "", "", null, null, plate))
        s.vehicles[v.id] = v
        s.emit("vehicle.changed", "vehicle", v.id)
        v.json()
    }

    get("/api/v1/vehicles/search") {
        need("vehicle.read", "vehicle.create", "vehicle.update")
        val q = query["q"].orEmpty().trim()
        val key = compactPlate(q)
        if (q.isEmpty()) return@get emptyList<Any>()
        s.vehicles.values
            .filter {
                (key.isNotEmpty() && key in compactPlate(it.plateNumber)) ||
                    it.make.contains(q, ignoreCase = true) || it.model.contains(q, ignoreCase = true)
            }
            .sortedBy { if (compactPlate(it.plateNumber) == key) 0 else 1 }
            .take(50)
            .map { mapOf("id" to it.id, "plateNumber" to it.plateNumber, "make" to it.make, "model" to it.model) }
    }

    post("/api/v1/vehicles") {
        need("vehicle.create")
        val id = str("id")?.takeIf { it.isNotBlank() } ?: uuid()
        s.vehicles[id]?.let { return@post it.json() }
        val plate = str("plateNumber")?.trim()?.ifBlank { null }
        plateTaken(plate, id)
        val customerId = str("customerId")?.ifBlank { null }?.also { customer(it) }
        val v = s.create(Vehicle(id, customerId, str("make").orEmpty(), str("model").orEmpty(), int("year"), str("vin"), plate))
        s.vehicles[id] = v
        s.emit("vehicle.changed", "vehicle", id)
        v.json()
    }

    patch("/api/v1/vehicles/{id}") {
        idem("vehicle.update") {
            need("vehicle.update", "vehicle.create")
            val v = vehicle(p(0))
            s.checkVersion(v, int("expectedVersion"))
            str("customerId")?.ifBlank { null }?.let { v.customerId = customer(it).id }
            str("make")?.let { v.make = it }
            str("model")?.let { v.model = it }
            int("year")?.let { v.year = it }
            str("vin")?.let { v.vin = it }
            str("plateNumber")?.trim()?.ifBlank { null }?.let { plateTaken(it, v.id); v.plateNumber = it }
            s.touch(v)
            s.emit("vehicle.changed", "vehicle", v.id)
            v.json()
        }
    }

    delete("/api/v1/vehicles/{id}") {
        need("vehicle.update", "vehicle.create")
        val v = vehicle(p(0))
        s.checkVersion(v, int("expectedVersion"))
        if (s.orders.values.any { it.vehicleId == v.id }) validation("Vehicle ${v.plateNumber.orEmpty()} has repair orders")
        s.vehicles.remove(v.id)
        s.tombstone("vehicle", v.id)
        s.emit("vehicle.changed", "vehicle", v.id)
        mapOf("id" to v.id, "deleted" to true)
    }

    patch("/api/v1/vehicles/{id}/enrich-profile") {
        idem("vehicle.enrich") {
            need("vehicle.update", "vehicle.create")
            val v = vehicle(p(0))
            s.checkVersion(v, int("expectedVehicleVersion", "expectedVersion"), "expectedVehicleVersion")
            val name = str("ownerName", "customerName")?.trim()?.ifBlank { null }
            val phone = str("ownerPhone", "customerPhone")?.trim()?.ifBlank { null }
            val customerId = str("customerId")?.ifBlank { null }
                ?: v.customerId
                ?: if (name != null || phone != null) uuid() else null
            val owner = customerId?.let { cid ->
                val existing = s.customers[cid]
                if (existing == null) {
                    s.create(Customer(cid, name ?: phone ?: v.plateNumber ?: "Customer", phone, null, null)).also { s.customers[cid] = it }
                } else {
                    if ((name != null && name != existing.name) || (phone != null && phone != existing.phone)) {
                        name?.let { existing.name = it }
                        phone?.let { existing.phone = it }
                        s.touch(existing)
                    }
                    existing
                }
            }
            owner?.let { s.emit("customer.changed", "customer", it.id) }
            v.customerId = owner?.id ?: v.customerId
            str("make")?.let { v.make = it }
            str("model")?.let { v.model = it }
            int("year")?.let { v.year = it }
            str("vin")?.let { v.vin = it }
            s.touch(v)
            s.emit("vehicle.changed", "vehicle", v.id)
            mapOf("vehicle" to v.json(), "customer" to owner?.json())
        }
    }

    // ── Reminders ──

    get("/api/v1/vehicles/{id}/reminders") {
        val v = vehicle(p(0))
        s.reminders.values.filter { it.vehicleId == v.id }.sortedBy { it.reminderDate }.map { it.json() }
    }

    post("/api/v1/vehicles/{id}/reminders") {
        val v = vehicle(p(0))
        val customerId = str("customerId")?.ifBlank { null } ?: v.customerId ?: validation("customerId is required")
        val date = reqStr("reminderDate")
        if (parseInstant(date) == null && runCatching { java.time.LocalDate.parse(date) }.isFailure) validation("reminderDate is not a date")
        val r = Reminder(uuid(), v.id, customerId, date, reqStr("type"), str("channel")?.ifBlank { null } ?: "SMS", str("notes"))
        s.reminders[r.id] = r
        r.json()
    }

    delete("/api/v1/vehicles/{id}/reminders/{reminderId}") {
        val r = s.reminders[p(1)]?.takeIf { it.vehicleId == p(0) } ?: notFound("Reminder", p(1))
        s.reminders.remove(r.id)
        r.status = "DELETED"
        r.json()
    }

    // ── Events and telemetry ──

    post("/api/v1/vehicle-events") {
        idem("vehicle-event", "clientEventId", "id") {
            val id = reqStr("clientEventId", "id")
            vehicle(reqStr("vehicleId"))
            reqStr("eventType")
            val event = body + mapOf("id" to id, "receivedAt" to isoNow(), "userId" to user.id)
            s.vehicleEvents[id] = event
            mapOf("id" to id, "accepted" to true, "receivedAt" to event["receivedAt"])
        }
    }

    post("/api/v1/vehicle-events/device-health") {
        idem("device-health", "clientEventId") {
            val id = reqStr("clientEventId")
            reqStr("deviceId")
            reqStr("eventType")
            s.deviceHealth[id] = body + mapOf("receivedAt" to isoNow(), "userId" to user.id)
            mapOf("id" to id, "accepted" to true)
        }
    }

    post("/api/v1/sync/device-telemetry") {
        val deviceId = reqStr("deviceId")
        s.telemetry[deviceId] = body + mapOf("receivedAt" to isoNow(), "userId" to user.id)
        mapOf("success" to true, "deviceId" to deviceId)
    }
}
