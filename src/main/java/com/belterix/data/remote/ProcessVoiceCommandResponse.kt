/*
 * Carries a voice command reply; only status is non-null, so the intent, entities, confirmation
 * and PIN flags may be absent.
 */
package com.belterix.data.remote

data class ProcessVoiceCommandResponse(
    val status: String,
    val message: String?,
    val intent: String?,
    val entities: Map<String, String>?,
    val riskLevel: String?,
    val confirmationRequired: Boolean?,
    val pinRequired: Boolean?,
    val confirmationToken: String?,
    val result: Map<String, Any>?
)
