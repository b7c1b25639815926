package dev.telsalio.core

import kotlin.math.hypot

/**
 * Subtitle text color expressed as a chromatic direction in CIELAB space.
 *
 * Only the (a, b) components are compared; lightness is kept but does not enter a distance.
 * [confidence] reports how trustworthy the measurement is and never enters a distance.
 */
data class TextColor(val lightness: Double, val a: Double, val b: Double, val confidence: Double) {
    /**
     * Euclidean distance in the (a, b) plane only, e.g. (10, 0) to (13, 4) gives 5.
     */
    fun distanceTo(other: TextColor): Double = hypot(a - other.a, b - other.b)
}
