/*
 * A second do-nothing function object that fits any () -> Unit callback slot.
 */
package com.belterix.feature.dashboard

private object NoOpSecond : () -> Unit {
    override fun invoke() {
        // No-op.
    }
}
