/*
 * Lists the five values a workflow's sync status can take.
 */
package com.belterix.feature.repair

enum class WorkflowSyncState { SYNCED, PENDING, CONFLICT, FAILED, UNKNOWN }
