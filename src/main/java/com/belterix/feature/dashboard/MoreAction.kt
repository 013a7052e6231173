/*
 * Bundles a title and subtitle with the callback run on tap.
 */
package com.belterix.feature.dashboard

/**
 * Private, so it is visible only within this file.
 */
private data class MoreAction(val title: String, val subtitle: String, val onTap: () -> Unit)
