/*
 * Selects which vehicle config and model data the workshop uses.
 */
package com.belterix.feature.repair

enum class WorkshopType {
    AUTO,
    MOTO
}
