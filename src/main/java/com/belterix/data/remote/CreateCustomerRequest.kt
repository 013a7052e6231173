package com.belterix.data.remote

// ── Customer Requests ─────────────────────────────────────────────────
data class CreateCustomerRequest(
    val id:      String?,
    val name:    String,
    val phone:   String?,
    val email:   String?,
    val address: String?)
