/*
 * Pairs an id with a label for one selectable mechanic option.
 */
package com.belterix.feature.repair

data class MechanicOptionUi(
    val id: String,
    val label: String,
)
