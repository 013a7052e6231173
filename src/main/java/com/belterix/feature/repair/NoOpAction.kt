/*
 * A single shared stateless handler that does nothing when invoked, usable wherever a click
 * callback is required.
 */
package com.belterix.feature.repair

internal object NoOpAction : () -> Unit {
  override fun invoke() = Unit
}
