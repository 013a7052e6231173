/*
 * Pairs a role id with its name, the item type of the user's roles list.
 */
package com.belterix.data.remote

data class RbacRoleAssignmentResponse(
    val roleId: String,
    val name: String
)
