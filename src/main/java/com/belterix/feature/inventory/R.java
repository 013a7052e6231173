package com.belterix.feature.inventory;

/**
 * R class stub for inventory feature library module.
 */
public final class R {
    private R() {}
}
