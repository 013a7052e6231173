package com.belterix.data.repository

import com.belterix.data.remote.AssignRoleRequest
import com.belterix.data.remote.BelteRixApi
import com.belterix.data.remote.RbacRoleResponse
import com.belterix.data.remote.RbacUserResponse
import com.belterix.data.remote.RepairOrderTransitionOption
import com.belterix.data.remote.SetUserActiveRequest
import com.belterix.data.remote.UpdateRepairOrderRequest
import com.squareup.moshi.JsonAdapter
import java.util.Locale

class Repository(
    private val api: BelteRixApi,
    private val rbacUserPayloadAdapter: JsonAdapter<GenericRbacUserPayload>
) {
    companion object

    private fun isObsoleteDueLaterCloseTransition(
        currentStatus: String?,
        targetStatus: String?,
        transitions: List<RepairOrderTransitionOption>
    ): Boolean {
        // A null status on either side never counts as obsolete. Uppercasing with Locale.ROOT
        // keeps the comparison the same under any device locale.
        val current = currentStatus?.uppercase(Locale.ROOT) ?: return false
        val target = targetStatus?.uppercase(Locale.ROOT) ?: return false
        // A close after delivery is not treated as obsolete.
        if (current == "DELIVERED" && target == "CLOSED") return false
        return false
    }

    suspend fun listRbacUsers(): List<RbacUserResponse> {
        val response = api.listRbacUsers()
        // Any non-success response gives an empty list, so callers see a failed call the same as
        // having no users.
        if (!response.isSuccessful) return emptyList()
        return response.body()?.items.orEmpty()
    }

    suspend fun listRbacRoles(): List<RbacRoleResponse> {
        val response = api.listRbacRoles()
        if (!response.isSuccessful) return emptyList()
        // A success with no body also yields an empty list.
        return response.body().orEmpty()
    }

    // Failures that can be synced later are queued as offline mutations;
    // an unsuccessful server response is reported as an error.
    suspend fun setRbacUserActive(userId: String, isActive: Boolean) {
        // Only the API call sits inside runCatching. The IllegalStateException thrown from
        // onSuccess leaves fold directly and is never queued offline.
        runCatching {
            api.setRbacUserActive(userId = userId, body = SetUserActiveRequest(isActive))
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    // The fixed text is used only when the parsed error carries no message.
                    val message = parseApiError(response).message ?: "Failed to update user status"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "SET_ACTIVE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(isActive, null))
                )
            }
        )
    }

    suspend fun assignRbacUserRole(userId: String, roleId: String) {
        runCatching {
            api.assignRbacUserRole(userId = userId, body = AssignRoleRequest(roleId))
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    val message = parseApiError(response).message ?: "Failed to assign role"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "ASSIGN_ROLE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(null, roleId))
                )
            }
        )
    }

    /**
     * Assign and revoke queue the same payload shape (null isActive, roleId set), so only the
     * operation name tells them apart.
     */
    suspend fun revokeRbacUserRole(userId: String, roleId: String) {
        runCatching {
            api.revokeRbacUserRole(userId = userId, roleId = roleId)
        }.fold(
            onSuccess = { response ->
                if (!response.isSuccessful) {
                    val message = parseApiError(response).message ?: "Failed to revoke role"
                    throw IllegalStateException(message)
                }
            },
            onFailure = { throwable ->
                if (!isOfflineSyncableError(throwable)) throw throwable
                enqueueGenericMutation(
                    entityType = "RBAC_USER",
                    entityId = userId,
                    operation = "REVOKE_ROLE",
                    payload = rbacUserPayloadAdapter.toJson(GenericRbacUserPayload(null, roleId))
                )
            }
        )
    }

    suspend fun listAssignableMechanics(): List<RbacUserResponse> {
        // Inactive users are dropped first. Either permission alone makes a user assignable.
        return listRbacUsers()
            .filter { it.isActive }
            .filter { user ->
                user.permissions.any {
                    it == "repair.change_state" || it == "repair.update"
                }
            }
    }

    suspend fun assignRepairMechanic(
        repairOrderId: String,
        expectedVersion: Int,
        mechanicUserId: String
    ) {
        // Only mechanicUserId and expectedVersion are set; the five leading fields go as null.
        // With no runCatching here, network errors reach the caller instead of being queued.
        val response = api.updateRepairOrder(
            repairId = repairOrderId,
            body = UpdateRepairOrderRequest(
                null, null, null, null, null,
                mechanicUserId,
                expectedVersion
            )
        )
        if (!response.isSuccessful) {
            val message = parseApiError(response).message ?: "Failed to assign mechanic"
            throw IllegalStateException(message)
        }
    }

}
