/*
 * Immutable value pairing a role id with a name, compared by value.
 */
package com.belterix.feature.dashboard

data class TeamRoleAssignmentUi(
    val roleId: String,
    val name: String,
)
