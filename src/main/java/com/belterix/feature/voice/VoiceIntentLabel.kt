/*
 * Function object that uppercases only the first character, so "scan" becomes "Scan"; an empty
 * string comes back unchanged.
 */
package com.belterix.feature.voice

private object VoiceIntentLabel : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence = word.replaceFirstChar { char -> char.uppercase() }
}
