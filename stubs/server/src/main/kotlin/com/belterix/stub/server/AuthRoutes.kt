/*
 * Handles login, token refresh, password reset, RBAC and the garage profile against the store s.
 * Refresh removes the presented token before issuing new ones, so each refresh token works once. A
 * password reset or a deactivation drops all of that user's refresh tokens.
 */
package com.belterix.stub.server

import java.security.SecureRandom

/** Login, token refresh, password reset, RBAC and the garage profile. */
fun Router.authRoutes() {
    post("/api/v1/auth/login", auth = false) {
        val email = reqStr("email").trim().lowercase()
        val password = reqStr("password")
        val user = s.users.values.firstOrNull { it.email == email }
        if (user == null || user.password != password) throw ApiError(401, "INVALID_CREDENTIALS", "Invalid email or password")
        if (!user.isActive) throw ApiError(403, "PERMISSION_DENIED", "This account is disabled")
        s.issueTokens(user)
    }

    post("/api/v1/auth/refresh", auth = false) {
        val userId = s.refreshTokens.remove(reqStr("refreshToken"))
        val user = s.users[userId]?.takeIf { it.isActive }
            ?: throw ApiError(401, "UNAUTHENTICATED", "Invalid or revoked refresh token")
        s.issueTokens(user)
    }

    post("/api/v1/auth/forgot-password", auth = false) {
        val email = reqStr("email").trim().lowercase()
        if (s.users.values.any { it.email == email }) {
            val code = "%06d".format(SecureRandom().nextInt(1_000_000))
            s.resetCodes[email] = code to System.currentTimeMillis() + 15 * 60_000
            // The reset code is only printed to standard output, not mailed, although the reply
            // says a code has been sent.
            println("[stand-in mail] password reset code for $email: $code (valid 15 minutes)")
        }
        mapOf("success" to true, "message" to "If the account exists, a reset code has been sent.")
    }

    post("/api/v1/auth/reset-password", auth = false) {
        val email = reqStr("email").trim().lowercase()
        val code = reqStr("otpCode", "otp", "code").trim()
        val newPassword = reqStr("newPassword", "password")
        val (expected, expiresAt) = s.resetCodes[email] ?: validation("Invalid or expired reset code")
        if (expected != code || expiresAt < System.currentTimeMillis()) validation("Invalid or expired reset code")
        if (newPassword.length < 6) validation("The new password must have at least 6 characters")
        val user = s.users.values.first { it.email == email }
        s.resetCodes.remove(email)
        user.password = newPassword
        user.tokenVersion += 1
        s.refreshTokens.values.removeIf { it == user.id }
        mapOf("userId" to user.id, "forcedLogout" to true, "tokenVersion" to user.tokenVersion)
    }

    // ── RBAC ──

    fun Call.targetUser(): User = s.users[p(0)] ?: notFound("User", p(0))

    get("/api/v1/rbac/users") {
        need("user.read")
        val items = s.users.values.map { s.userJson(it) }
        mapOf("items" to items, "meta" to mapOf("page" to 1, "limit" to maxOf(items.size, 50), "total" to items.size))
    }

    get("/api/v1/rbac/roles") {
        need("user.role.read")
        s.roles.values.map { mapOf("id" to it.id, "name" to it.name, "permissions" to it.permissions) }
    }

    post("/api/v1/rbac/users/{userId}/roles") {
        need("user.role.assign")
        val user = targetUser()
        val roleId = reqStr("roleId")
        if (roleId !in s.roles) notFound("Role", roleId)
        if (roleId !in user.roleIds) user.roleIds += roleId
        s.emit("notification.new", "user", user.id)
        s.userJson(user)
    }

    delete("/api/v1/rbac/users/{userId}/roles/{roleId}") {
        need("user.role.revoke")
        val user = targetUser()
        // The users screen names the role by its name (the user's role field), so a name is taken too.
        val roleId = s.roles.values.firstOrNull { it.id == p(1) || it.name == p(1) }?.id ?: p(1)
        if (!user.roleIds.remove(roleId)) notFound("Role assignment", p(1))
        s.emit("notification.new", "user", user.id)
        s.userJson(user)
    }

    patch("/api/v1/rbac/users/{userId}/active") {
        need("user.activate")
        val user = targetUser()
        val active = bool("isActive") ?: validation("isActive is required")
        if (!active && user.id == this.user.id) validation("You cannot deactivate your own account")
        user.isActive = active
        if (!active) s.refreshTokens.values.removeIf { it == user.id }
        s.emit("notification.new", "user", user.id)
        s.userJson(user)
    }

    // ── Garage profile ──

    get("/api/v1/profiles/garage") { s.garage.json() }

    patch("/api/v1/profiles/garage") {
        needAdmin()
        val g = s.garage
        g.name = reqStr("name").trim()
        if (has("legalName")) g.legalName = str("legalName")
        if (has("address")) g.address = str("address")
        if (has("phone")) g.phone = str("phone")
        if (has("secondaryPhone")) g.secondaryPhone = str("secondaryPhone")
        if (has("logoUrl")) g.logoUrl = str("logoUrl")
        if (has("taxId")) g.taxId = str("taxId")
        if (has("invoiceNote")) g.invoiceNote = str("invoiceNote")
        bool("networkSharingEnabled")?.let { g.networkSharingEnabled = it }
        s.emit("notification.new", "garage", g.id)
        g.json()
    }
}
