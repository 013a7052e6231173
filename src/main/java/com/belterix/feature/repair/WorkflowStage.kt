/*
 * Describes one workflow stage with step, title and body text, plus its actions.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.Stable

/**
 * A primary action is always present, while the secondary label and handler are nullable and may
 * be absent.
 */
@Stable
internal data class WorkflowStage(
    val step: String,
    val title: String,
    val body: String,
    val primaryLabel: String,
    val primaryEnabled: Boolean,
    val onPrimary: () -> Unit,
    val secondaryLabel: String?,
    val secondaryEnabled: Boolean,
    val onSecondary: (() -> Unit)?,
)
