/*
 * Pairs a mechanic name with its completed count for one leaderboard row.
 */
package com.belterix.feature.dashboard

data class OwnerMechanicRowUi(val name: String, val completedCount: Int)
