package dev.telsalio.ocr

import dev.telsalio.core.PixelImage
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Rectifies each text line's quadrilateral into its own upright crop.
 *
 * Corners run top-left, top-right, bottom-right, bottom-left. The crop size is the longer of each pair
 * of opposite edges, and a crop at least [ROTATE_ASPECT] times taller than wide is rotated
 * counter-clockwise. Sampling is bilinear.
 */
object LineCropper {
    // Height-to-width ratio at or above which a line is treated as vertical and rotated.
    private const val ROTATE_ASPECT = 1.5

    fun crop(image: PixelImage, corners: List<Point>): LineCrop? {
        val (topLeft, topRight, bottomRight, bottomLeft) = corners

        val width =
            maxOf(
                BoxGeometry.distance(topLeft, topRight),
                BoxGeometry.distance(bottomRight, bottomLeft),
            ).toInt()
        val height =
            maxOf(
                BoxGeometry.distance(topLeft, bottomLeft),
                BoxGeometry.distance(topRight, bottomRight),
            ).toInt()
        if (width < 1 || height < 1) return null

        // Extract along the top and left edges, then rotate tall strips upright.
        val straight = warp(image, topLeft, topRight, bottomLeft, width, height)
        // Rotate only when the extracted strip is at least ROTATE_ASPECT times taller than wide.
        val oriented =
            if (height.toDouble() / (max(width, 1)) >= ROTATE_ASPECT) {
                rotateCounterclockwise(straight)
            } else {
                straight
            }
        // The edge along which the text runs in the returned crop.
        val baseline =
            if (height.toDouble() / max(width, 1) >= ROTATE_ASPECT) {
                // This strip is the old orientation rotated 90 degrees counter-clockwise.
                Point(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y)
            } else {
                Point(topRight.x - topLeft.x, topRight.y - topLeft.y)
            }
        return LineCrop(oriented, min(width, height).toDouble(), skewOf(baseline))
    }

    private fun skewOf(edge: Point): Double {
        // Folds the angle into (-90, 90], so a reversed baseline reports the same tilt.
        var degrees = Math.toDegrees(kotlin.math.atan2(edge.y, edge.x))
        if (degrees > 90.0) degrees -= 180.0
        if (degrees <= -90.0) degrees += 180.0
        return degrees
    }

    private fun warp(
        image: PixelImage,
        topLeft: Point,
        topRight: Point,
        bottomLeft: Point,
        width: Int,
        height: Int,
    ): PixelImage {
        val output = ByteArray(width * height * 3)
        val xStepX = (topRight.x - topLeft.x) / width
        val xStepY = (topRight.y - topLeft.y) / width
        val yStepX = (bottomLeft.x - topLeft.x) / height
        val yStepY = (bottomLeft.y - topLeft.y) / height
        val lastX = image.width - 1
        val lastY = image.height - 1

        for (y in 0 until height) {
            for (x in 0 until width) {
                val sourceX = topLeft.x + x * xStepX + y * yStepX
                val sourceY = topLeft.y + x * xStepY + y * yStepY
                val left = floor(sourceX).toInt()
                val top = floor(sourceY).toInt()
                val horizontal = (sourceX - left).toFloat()
                val vertical = (sourceY - top).toFloat()
                // Clamp each neighbour index to the image, so samples past the edge repeat the border.
                val leftRef = left.coerceIn(0, lastX)
                val rightRef = (left + 1).coerceIn(0, lastX)
                val topRef = top.coerceIn(0, lastY)
                val bottomRef = (top + 1).coerceIn(0, lastY)
                val outputBase = (y * width + x) * 3
                for (channel in 0 until 3) {
                    val topLeftValue = sample(image, leftRef, topRef, channel)
                    val topRightValue = sample(image, rightRef, topRef, channel)
                    val bottomLeftValue = sample(image, leftRef, bottomRef, channel)
                    val bottomRightValue = sample(image, rightRef, bottomRef, channel)
                    val topBlend = topLeftValue + (topRightValue - topLeftValue) * horizontal
                    val bottomBlend = bottomLeftValue + (bottomRightValue - bottomLeftValue) * horizontal
                    output[outputBase + channel] = (topBlend + (bottomBlend - topBlend) * vertical + 0.5f).toInt().coerceIn(0, 255).toByte()
                }
            }
        }
        return PixelImage(width, height, output)
    }

    private fun sample(
        image: PixelImage,
        x: Int,
        y: Int,
        channel: Int,
    ): Int = image.bgr[(y * image.width + x) * 3 + channel].toInt() and 0xFF

    private fun rotateCounterclockwise(image: PixelImage): PixelImage {
        val rotatedWidth = image.height
        val rotatedHeight = image.width
        val output = ByteArray(rotatedWidth * rotatedHeight * 3)
        for (y in 0 until rotatedHeight) {
            for (x in 0 until rotatedWidth) {
                val sourceX = image.width - 1 - y
                val sourceY = x
                val sourceBase = (sourceY * image.width + sourceX) * 3
                val outputBase = (y * rotatedWidth + x) * 3
                for (channel in 0 until 3) {
                    output[outputBase + channel] = image.bgr[sourceBase + channel]
                }
            }
        }
        return PixelImage(rotatedWidth, rotatedHeight, output)
    }
}
