/*
 * Opens the register screen with the plate number prefilled as a query argument, but only when
 * register is allowed.
 */
package com.belterix.feature.dashboard

import android.net.Uri
import androidx.navigation.NavHostController

internal class PlateRegisterNavigator(
    private val allowedRoutes: Set<String>,
    private val navController: NavHostController,
) : (String) -> Unit {
    override operator fun invoke(plateNumber: String) {
        if ("register" in allowedRoutes) {
            // Encoding stops spaces or ampersands in the plate from breaking the route's query
            // string.
            val encoded = Uri.encode(plateNumber)
            navController.navigate("register?plate=$encoded")
        }
    }
}
