package com.belterix.feature.auth;

/**
 * R class stub for auth feature library module.
 */
public final class R {
    private R() {}
}
