/*
 * A shared function object that does nothing when invoked.
 */
package com.belterix.feature.voice

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
