/*
 * Pairs a required transcript with four optional fields that each default to null.
 */
package com.belterix.data.remote

data class ProcessVoiceCommandRequest(
    val transcript: String,
    val confirm: Boolean? = null,
    val confirmationToken: String? = null,
    val reason: String? = null,
    val pin: String? = null
)
