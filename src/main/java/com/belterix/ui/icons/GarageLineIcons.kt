/*
 * Exposes a fixed set of icons as ImageVector properties on one singleton. Each property is built
 * on its first read by a matching function and then reused, so screens share one instance per
 * icon.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because this is an object there is only one instance, and icons that are never read cost nothing
 * because their builders never run.
 */
object GarageLineIcons {
    /**
     * by lazy uses the default synchronized mode, so concurrent first reads still run the builder
     * once and get the same vector.
     */
    val SearchVehicle: ImageVector by lazy { searchVehicle() }
    val StockControl: ImageVector by lazy { stockControl() }
    val NewRegister: ImageVector by lazy { newRegister() }
    val ActiveJobs: ImageVector by lazy { activeJobs() }
    val Customer: ImageVector by lazy { customer() }
    val Vehicles: ImageVector by lazy { vehicles() }
    val History: ImageVector by lazy { history() }
    val Report: ImageVector by lazy { report() }
    val Search: ImageVector by lazy { search() }
    val Back: ImageVector by lazy { back() }
    val Close: ImageVector by lazy { close() }
    val Check: ImageVector by lazy { check() }
    val Stock: ImageVector by lazy { stock() }
    val Home: ImageVector by lazy { home() }
    val Sales: ImageVector by lazy { sales() }
    val Repairs: ImageVector by lazy { repairs() }
    val More: ImageVector by lazy { more() }
    val Settings: ImageVector by lazy { settings() }
    val Logout: ImageVector by lazy { logout() }
    val Invoice: ImageVector by lazy { invoice() }
    val Payment: ImageVector by lazy { payment() }
    val Delivered: ImageVector by lazy { delivered() }
    val Closed: ImageVector by lazy { closed() }
    val AssignMechanic: ImageVector by lazy { assignMechanic() }
    val ReturnPart: ImageVector by lazy { returnPart() }
    val UpdateIssue: ImageVector by lazy { updateIssue() }
    val Parts: ImageVector by lazy { parts() }
    /**
     * If a builder throws, lazy stores no value, so the next read of that property tries the build
     * again.
     */
    val Labor: ImageVector by lazy { labor() }
}
