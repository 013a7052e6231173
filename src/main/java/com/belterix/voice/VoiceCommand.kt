/*
 * Holds a parsed action name together with its arguments as string pairs.
 */
package com.belterix.voice

data class VoiceCommand(
    val action: String,
    val payload: Map<String, String>
)
