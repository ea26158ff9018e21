/*
 * Names two map choices, GOOGLE_MAPS and WAZE, as enum constants.
 */
package com.melvivo.platform

enum class MapType {
    GOOGLE_MAPS,
    WAZE
}
