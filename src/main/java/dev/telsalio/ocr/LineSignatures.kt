/*
 * Turns a rectified line crop and its screen bounds into a signature that equals another only when
 * both the snapped position and the coarse brightness pattern match. The crop is converted to luma
 * once. That luma array and its histogram feed the percentile threshold, and the same array is
 * then read cell by cell while the hash is folded. Because cells are visited row by row, left to
 * right, the same levels in a different order give a different hash.
 */
package dev.telsalio.ocr

import dev.telsalio.core.PixelImage
import dev.telsalio.core.PixelRect
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a [LineSignature] from one rectified line crop.
 *
 * The bounds are snapped to a four-pixel grid. The crop is split into a grid of four rows by 64
 * columns, each cell is reduced to one of four ink levels against a threshold taken from the crop's
 * own contrast, and the levels are folded into an FNV-1a style hash.
 */
object LineSignatures {
    private const val BOX_STEP_PIXELS = 4
    private const val GRID_ROWS = 4
    private const val GRID_COLUMNS = 64
    private const val LUMA_LEVELS = 256
    private const val DARK_PERCENTILE = 0.02
    private const val BRIGHT_PERCENTILE = 0.98
    private const val MINIMUM_CONTRAST = 60

    // Ink threshold used when the crop has too little contrast to derive one.
    private const val FLAT_CROP_INK_LUMA = 200
    private const val INK_LEVELS = 4
    private const val HASH_OFFSET = -3750763034362895579L
    private const val HASH_PRIME = 1099511628211L

    fun of(
        crop: PixelImage,
        bounds: PixelRect,
    ): LineSignature = LineSignature(roundedBox(bounds), inkHash(crop))

    private fun roundedBox(bounds: PixelRect): PixelRect =
        PixelRect(
            snap(bounds.left),
            snap(bounds.top),
            snap(bounds.width),
            snap(bounds.height),
        )

    /**
     * Rounds to the nearest multiple of four, with ties going up, and floorDiv keeps negatives
     * consistent: 5 becomes 4, 6 becomes 8, -3 becomes -4.
     */
    private fun snap(value: Int): Int = Math.floorDiv(value + BOX_STEP_PIXELS / 2, BOX_STEP_PIXELS) * BOX_STEP_PIXELS

    private fun inkHash(crop: PixelImage): Long {
        // Every empty crop hashes to 0, so empty crops with the same snapped box share a
        // signature.
        if (crop.width == 0 || crop.height == 0) return 0

        val luma = IntArray(crop.width * crop.height)
        val histogram = IntArray(LUMA_LEVELS)
        for (y in 0 until crop.height) {
            for (x in 0 until crop.width) {
                val value =
                    (
                        crop.blue(x, y) * 0.114 +
                            crop.green(x, y) * 0.587 +
                            crop.red(x, y) * 0.299
                    ).toInt()
                luma[y * crop.width + x] = value
                // Truncated weighted sums of byte channels stay within 0 to 255, and the clamp
                // keeps the histogram index in range regardless.
                histogram[value.coerceIn(0, LUMA_LEVELS - 1)]++
            }
        }

        val dark = percentile(histogram, luma.size, DARK_PERCENTILE)
        val bright = percentile(histogram, luma.size, BRIGHT_PERCENTILE)
        // With a dark level of 30 and a bright level of 220, the threshold is 125; a spread under
        // 60 falls back to the fixed value.
        val inkThreshold =
            if (bright - dark >= MINIMUM_CONTRAST) {
                (dark + bright) / 2
            } else {
                FLAT_CROP_INK_LUMA
            }

        var hash = HASH_OFFSET
        for (row in 0 until GRID_ROWS) {
            val top = crop.height * row / GRID_ROWS
            // Forcing at least one row or column per cell keeps crops smaller than the grid
            // sampling real pixels, though cells then repeat.
            val bottom = max(top + 1, crop.height * (row + 1) / GRID_ROWS)
            for (column in 0 until GRID_COLUMNS) {
                val left = crop.width * column / GRID_COLUMNS
                val right = max(left + 1, crop.width * (column + 1) / GRID_COLUMNS)
                val level = inkLevel(luma, crop, left, top, right, bottom, inkThreshold)
                // Overflow wraps silently, which the hash relies on.
                hash = (hash xor level.toLong()) * HASH_PRIME
            }
        }
        return hash
    }

    private fun percentile(
        histogram: IntArray,
        total: Int,
        fraction: Double,
    ): Int {
        // Returns the first level whose running count passes the target: for 1000 pixels at 0.02,
        // that is the level holding the 21st darkest pixel.
        val target = (total * fraction).toInt()
        var seen = 0
        for (level in histogram.indices) {
            seen += histogram[level]
            if (seen > target) return level
        }
        return histogram.lastIndex
    }

    private fun inkLevel(
        luma: IntArray,
        crop: PixelImage,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        inkThreshold: Int,
    ): Int {
        var inked = 0
        var pixels = 0
        for (y in top until min(bottom, crop.height)) {
            for (x in left until min(right, crop.width)) {
                if (luma[y * crop.width + x] > inkThreshold) inked++
                pixels++
            }
        }
        if (pixels == 0) return 0
        // The level counts pixels brighter than the threshold, in quarters of the cell: 10 of 16
        // gives 2, and a full cell's 4 is capped at 3.
        return min(INK_LEVELS - 1, inked * INK_LEVELS / pixels)
    }
}
