/*
 * Pairs a route string with a label string for one shell tab.
 */
package com.belterix.feature.dashboard

internal data class ShellTab(val route: String, val label: String)
