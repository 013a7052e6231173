package com.belterix.feature.dashboard;

/**
 * R class stub for dashboard feature library module.
 */
public final class R {
    private R() {}
}
