package com.belterix.feature.dashboard

/**
 * Sales-hub mode: direct sales only, or billing only.
 */
enum class SalesHubMode { DIRECT_ONLY, BILLING_ONLY }
