/*
 * Goes back one form step by decrementing the shared step state.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableIntState

private class StepDecrement(private val step: MutableIntState) : () -> Unit {
  override fun invoke() {
    step.intValue -= 1
  }
}
