package dev.telsalio.core

import kotlin.math.cbrt
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Measures what [TextColor] describes: where a subtitle line's bright text pixels sit in CIELAB. */
object TextColorMeter {
    /** Gap after the separator, in line heights, before the text range starts. */
    private const val TEXT_START_MARGIN_HEIGHTS = 0.5

    /** Gap before the separator, in line heights, where the label range ends. */
    private const val LABEL_END_MARGIN_HEIGHTS = 0.1

    /** Share of the brightest pixels that sets the brightness cut-off for text pixels. */
    private const val BRIGHT_FRACTION = 0.2

    /** Erosion kernel size in line heights. */
    private const val KERNEL_HEIGHTS = 0.3

    private const val MINIMUM_KERNEL = 3

    /**
     * Share of the region's gray range by which a pixel must rise above its eroded
     * surroundings to count as text.
     */
    private const val CONTRAST_FRACTION = 0.35

    /** Share of kept pixels at which the coverage part of the confidence saturates. */
    private const val FULL_COVERAGE = 0.06

    /** Mean chromatic spread at which the consistency part of the confidence drops to zero. */
    private const val SPREAD_LIMIT = 25.0

    private const val MINIMUM_TEXT_PIXELS = 24
    private const val MINIMUM_REGION_PIXELS = 64
    private const val LEVELS = 256
    private const val GRAY_RED = 0.299
    private const val GRAY_GREEN = 0.587
    private const val GRAY_BLUE = 0.114

    /**
     * Without a separator the whole width is text and the label is null. Otherwise, e.g. width
     * 1000, height 40, fraction 0.3: separator 300, label range 0..296, text range from 320.
     */
    fun measure(image: PixelImage, separatorFraction: Double?): LineColors {
        val width = image.width
        if (separatorFraction == null) return LineColors(null, measureRange(image, 0, width))
        val separator = (separatorFraction * width).toInt()
        // May go negative near the left edge; measureRange clamps it to an empty range, which
        // yields null.
        val labelEnd = separator - (image.height * LABEL_END_MARGIN_HEIGHTS).toInt()
        val textStart = separator + (image.height * TEXT_START_MARGIN_HEIGHTS).toInt()
        return LineColors(measureRange(image, 0, labelEnd), measureRange(image, textStart, width))
    }

    /**
     * Averages the CIELAB color of bright pixels that stand out from their eroded surroundings;
     * null when the region or the kept text is too small.
     */
    private fun measureRange(image: PixelImage, rangeStart: Int, rangeEnd: Int): TextColor? {
        // Clamping keeps endX >= startX, so width is never negative and an off-image range gives
        // width 0.
        val startX = rangeStart.coerceIn(0, image.width)
        val endX = rangeEnd.coerceIn(startX, image.width)
        val width = endX - startX
        val height = image.height
        val pixels = width * height
        // Too few pixels for stable statistics; this also covers empty ranges.
        if (pixels < MINIMUM_REGION_PIXELS) return null

        val gray = IntArray(pixels)
        val histogram = IntArray(LEVELS)
        for (y in 0 until height) for (x in 0 until width) {
            val imageX = startX + x
            // Rec. 601 luma weights; the clamp keeps the value a valid histogram index.
            val luminance = (image.red(imageX, y) * GRAY_RED + image.green(imageX, y) * GRAY_GREEN + image.blue(imageX, y) * GRAY_BLUE).toInt().coerceIn(0, LEVELS - 1)
            gray[(y * width + x)] = luminance
            histogram[luminance]++
        }
        // Every pixel at the returned level passes, so ties can admit more than the bright share.
        val bright = brightLevel(histogram, pixels)
        val kernel = kernelSize(height)
        // The local minimum approximates the background around each pixel. Wide bright areas stay
        // bright after erosion, so only thin strokes rise above it.
        val broadLight = erode(gray, width, height, kernel)
        // The +1 keeps the cut-off positive, so a flat region keeps no pixel. E.g. gray 40..200
        // gives 161 * 0.35 = 56.35.
        val contrast = (gray.max() - gray.min() + 1) * CONTRAST_FRACTION
        val a = DoubleArray(pixels)
        val b = DoubleArray(pixels)
        var count = 0
        var lightness = 0.0
        var aSum = 0.0
        var bSum = 0.0
        for (y in 0 until height) for (x in 0 until width) {
            val offset = y * width + x
            // A pixel must be among the brightest and also stand above its eroded surroundings.
            if (gray[offset] < bright || gray[offset] - broadLight[offset] < contrast) continue
            val imageX = startX + x
            val lab = toLab(image.red(imageX, y), image.green(imageX, y), image.blue(imageX, y))
            a[count] = lab[1]; b[count] = lab[2]
            lightness += lab[0]; aSum += lab[1]; bSum += lab[2]
            count++
        }
        // Too few text pixels; the mean color would be noise.
        if (count < MINIMUM_TEXT_PIXELS) return null
        val aMean = aSum / count; val bMean = bSum / count
        var spread = 0.0
        // Sums each pixel's chromatic distance from the mean. Lightness does not enter.
        for (index in 0 until count) spread += hypot(a[index] - aMean, b[index] - bMean)
        // E.g. 30 kept of 1000 pixels: 0.03 / 0.06 = 0.5. From 6% upward it is 1.
        val coverage = minOf(1.0, count.toDouble() / pixels / FULL_COVERAGE)
        // E.g. mean spread 10: 1 - 10 / 25 = 0.6; confidence with the coverage above is 0.3.
        val consistency = 1.0 - minOf(1.0, spread / count / SPREAD_LIMIT)
        return TextColor(lightness / count, aMean, bMean, coverage * consistency)
    }

    /**
     * Walks down from 255 until the brightest 20% of pixels (at least one) are covered. E.g. 1000
     * pixels stop once 200 are counted. Level 0 is never subtracted, so 0 is the fallback.
     */
    private fun brightLevel(histogram: IntArray, pixels: Int): Int {
        var remaining = max(1, (pixels * BRIGHT_FRACTION).toInt())
        for (level in LEVELS - 1 downTo 1) { remaining -= histogram[level]; if (remaining <= 0) return level }
        return 0
    }

    /**
     * `or 1` forces an odd size so the window centers on the pixel, with at least 3. E.g. height
     * 40 gives 12 or 1 = 13.
     */
    private fun kernelSize(height: Int): Int = max(MINIMUM_KERNEL, (height * KERNEL_HEIGHTS).toInt() or 1)

    /**
     * Separable minimum filter: a row pass then a column pass equals a square kernel x kernel
     * minimum. Windows are clipped at the edges.
     */
    private fun erode(gray: IntArray, width: Int, height: Int, kernel: Int): IntArray {
        val radius = kernel / 2
        val horizontal = IntArray(gray.size)
        for (y in 0 until height) for (x in 0 until width) {
            var minimum = Int.MAX_VALUE
            for (candidate in maxOf(0, x - radius)..minOf(width - 1, x + radius)) minimum = min(minimum, gray[y * width + candidate])
            horizontal[y * width + x] = minimum
        }
        val result = IntArray(gray.size)
        for (y in 0 until height) for (x in 0 until width) {
            var minimum = Int.MAX_VALUE
            for (candidate in maxOf(0, y - radius)..minOf(height - 1, y + radius)) minimum = min(minimum, horizontal[candidate * width + x])
            result[y * width + x] = minimum
        }
        return result
    }

    /** sRGB to CIELAB with the D65 white point. */
    private fun toLab(red: Int, green: Int, blue: Int): DoubleArray {
        val r = linear(red); val g = linear(green); val b = linear(blue)
        val x = labCurve((0.412453 * r + 0.357580 * g + 0.180423 * b) / 0.950456)
        val y = labCurve(0.212671 * r + 0.715160 * g + 0.072169 * b)
        val z = labCurve((0.019334 * r + 0.119193 * g + 0.950227 * b) / 1.088754)

        return doubleArrayOf(116 * y - 16, 500 * (x - y), 200 * (y - z))
    }

    /**
     * Inverse sRGB transfer: linear below 0.04045, power 2.4 above.
     */
    private fun linear(channel: Int): Double {
        val normalized = channel / 255.0
        return if (normalized <= 0.04045) normalized / 12.92 else ((normalized + 0.055) / 1.055).pow(2.4)
    }

    /** CIELAB piecewise curve with its linear branch below the epsilon. */
    private fun labCurve(normalized: Double): Double = if (normalized > 0.008856) cbrt(normalized) else (7.787 * normalized + 16.0 / 116.0)
}
