package com.belterix.data.remote

/**
 * Names the role to give a user; the user comes from the request path.
 */
data class AssignRoleRequest(
    val roleId: String,
)
