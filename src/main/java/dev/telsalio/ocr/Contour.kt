package dev.telsalio.ocr

/**
 * A topological border: the boundary pixel centers of a connected mask region,
 * in traversal order, stored as interleaved `x, y` integers.
 */
class Contour(val coordinates: IntArray) {
    /**
     * An odd trailing value is ignored, since the count is size / 2.
     */
    val pointCount: Int get() = coordinates.size / 2
    fun x(index: Int): Int = coordinates[index * 2]
    fun y(index: Int): Int = coordinates[index * 2 + 1]
}
