/*
 * Exposes DashboardActions.loadAssignableMechanics as a no-argument suspend function that returns
 * the receiver's MechanicOptionUi list with no mapping.
 */
package com.belterix.feature.dashboard

import com.belterix.feature.repair.MechanicOptionUi

/** Bound function reference for [DashboardActions.loadAssignableMechanics]. */
internal class LoadAssignableMechanicsRef(
    private val receiver: DashboardActions,
) : suspend () -> List<MechanicOptionUi> {
    override suspend fun invoke(): List<MechanicOptionUi> = receiver.loadAssignableMechanics()
}
