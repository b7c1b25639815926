package dev.telsalio.ocr

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Sizes the detection input: an optional downscale, then padding of each side
 * up to a multiple of [SIDE_MULTIPLE].
 */
internal object DetectorSizing {
    const val MINIMUM_LINE_HEIGHT = 20.0
    const val TARGET_LINE_HEIGHT = 24.0
    private const val SIDE_MULTIPLE = 32

    /**
     * Returns the scale that brings the line height down to [TARGET_LINE_HEIGHT],
     * never above 1. A non-finite or non-positive height gives 1.
     */
    fun regionScale(lineHeightPixels: Double): Double =
        if (!lineHeightPixels.isFinite() || lineHeightPixels <= 0.0) 1.0
        else min(1.0, TARGET_LINE_HEIGHT / lineHeightPixels)

    /**
     * A line height of 48 gives scale 0.5, so a 1000×600 region plans as 500×300 padded to
     * 512×320.
     */
    fun plan(width: Int, height: Int, scale: Double): DetectorPlan {
        val scaledWidth = scaledSide(width, scale)
        val scaledHeight = scaledSide(height, scale)
        return DetectorPlan(
            scaledWidth,
            scaledHeight,
            paddedSide(scaledWidth),
            paddedSide(scaledHeight),
        )
    }

    /**
     * The scale never enlarges a side; when shrinking, the result is rounded and kept at least 1.
     */
    private fun scaledSide(side: Int, scale: Double): Int =
        if (scale >= 1.0) side else max(1, round(side * scale).toInt())

    /**
     * For example, 100 pads to 128, 64 stays 64, and 0 becomes 32.
     */
    private fun paddedSide(side: Int): Int =
        max(SIDE_MULTIPLE, ceil(side.toDouble() / SIDE_MULTIPLE).toInt() * SIDE_MULTIPLE)
}
