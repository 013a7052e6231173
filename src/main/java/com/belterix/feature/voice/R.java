package com.belterix.feature.voice;

/**
 * R class stub for voice feature library module.
 */
public final class R {
    private R() {}
}
