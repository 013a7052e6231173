/*
 * Describes a user with one role string, whose role and permission lists default to empty when
 * omitted from the constructor.
 */
package com.belterix.data.remote

data class RbacUserResponse(
    val id: String,
    val email: String,
    val role: String,
    val isActive: Boolean,
    val roles: List<RbacRoleAssignmentResponse> = emptyList(),
    val permissions: List<String> = emptyList()
)
