/*
 * Names the two workflow modes; neither carries any behaviour of its own.
 */
package com.belterix.feature.repair

enum class WorkflowMode { SIMPLE, ADVANCED }
