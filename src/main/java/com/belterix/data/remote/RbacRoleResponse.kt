package com.belterix.data.remote

/**
 * One entry of the roles list, with the id that role assignment takes.
 */
data class RbacRoleResponse(
    val id: String,
    val name: String,
)
