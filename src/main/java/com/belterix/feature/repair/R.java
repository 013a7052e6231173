package com.belterix.feature.repair;

/**
 * R class stub for repair feature library module.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int active_work_car = 0x7f07004f;
    }
}
