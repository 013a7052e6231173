package com.belterix.feature.dashboard

/**
 * A role the garage offers, as listed for assignment; data equality compares both fields.
 */
data class TeamRoleUi(
    val id: String,
    val name: String,
)
