/*
 * Holds a sized ARGB pixel array whose equality and hash follow the pixel contents, not the array
 * reference.
 */
package dev.telsalio.session

/**
 * A small colour snapshot of one read line.
 */
class LineThumbnail(
    val width: Int,
    val height: Int,
    val argbPixels: IntArray,
) {
    override fun equals(other: Any?): Boolean =
        other is LineThumbnail &&
            width == other.width &&
            height == other.height &&
            argbPixels.contentEquals(other.argbPixels)

    /**
     * Combines the size with the pixel content hash, matching equals.
     */
    override fun hashCode(): Int =
        (width * 31 + height) * 31 + argbPixels.contentHashCode()

    override fun toString(): String = "LineThumbnail(${width}x$height)"
}
