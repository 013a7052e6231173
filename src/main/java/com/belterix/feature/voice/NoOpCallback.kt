/*
 * A shared do-nothing callback object for wherever a no-argument lambda is required.
 */
package com.belterix.feature.voice

internal object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
