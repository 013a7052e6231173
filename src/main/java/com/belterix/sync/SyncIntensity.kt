/*
 * Four sync weight levels declared heaviest first; NONE is the default in diagnostics.
 */
package com.belterix.sync

enum class SyncIntensity {
    HEAVY,
    MEDIUM,
    LIGHT,
    NONE,
}
