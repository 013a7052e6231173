/*
 * Fixed set of four repair board categories, ALL among them.
 */
package com.belterix.feature.repair

internal enum class RepairBoardCategory { ALL, ENGINE, BODY, GAS_CNG }
