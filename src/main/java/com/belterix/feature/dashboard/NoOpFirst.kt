/*
 * A callback object whose invocation does nothing, for () -> Unit parameters.
 */
package com.belterix.feature.dashboard

private object NoOpFirst : () -> Unit {
    override fun invoke() {
        // No-op.
    }
}
