/*
 * Team user value holding a role string plus a list of role assignments.
 */
package com.belterix.feature.dashboard

data class TeamUserUi(
    val id: String,
    val email: String,
    val role: String,
    val isActive: Boolean,
    val roleAssignments: List<TeamRoleAssignmentUi>,
)
