/*
 * Finds text boxes in an image by scaling it, normalizing its bytes into a planar 1×3×H×W tensor,
 * running the model and thresholding the returned probabilities into the shared mask field.
 * findBoxes then traces contours on that mask and drops small or low-confidence ones. It grows
 * each survivor's minimum-area rectangle outward and maps its corners back into the original
 * image's coordinates. The mask is written by detect or detectRegion before findBoxes reads it, so
 * concurrent calls on one instance would share and overwrite it.
 */
package dev.telsalio.ocr

import dev.telsalio.core.PixelImage
import dev.telsalio.core.RecognitionScope
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Finds the screen regions containing text: areas of the probability map above a threshold are grouped into
 * candidate boxes which are then unclipped outward.
 */
class TextDetector(private val model: SingleInputModel) {
    /**
     * Reused across calls and only ever grown, so entries past the current pixel count can still
     * hold values from an earlier, larger input.
     */
    private var mask = BooleanArray(0)

    fun detect(image: PixelImage, scope: RecognitionScope, lineHeightPixels: Double? = null): List<DetectedBox> {
        // Region scope without a line height falls through to the path below with a scale of 1.0.
        if (scope == RecognitionScope.Region && lineHeightPixels != null) {
            return detectRegion(image, lineHeightPixels)
        }
        val maximumLongSide = if (scope == RecognitionScope.FullFrame) FULL_FRAME_LONG_SIDE else null
        // Only full frames are shrunk, and min with 1.0 means they are never enlarged; a 3840×2160
        // frame gets 1920 / 3840 = 0.5.
        val scale = if (maximumLongSide == null) 1.0 else min(1.0, maximumLongSide / maxOf(image.width, image.height))
        // Each side is rounded to the nearest multiple of 32, and is at least 32. For example,
        // 2160 × 0.5 = 1080, and 1080 / 32 = 33.75, which rounds to 34, giving 1088. Because the
        // two sides round separately, the aspect ratio can drift slightly.
        val scaledHeight = maxOf(MINIMUM_SIDE, (round(image.height * scale / SIDE_MULTIPLE) * SIDE_MULTIPLE).toInt())
        val scaledWidth = maxOf(MINIMUM_SIDE, (round(image.width * scale / SIDE_MULTIPLE) * SIDE_MULTIPLE).toInt())
        val resized = if (scaledWidth == image.width && scaledHeight == image.height) image else image.resized(scaledWidth, scaledHeight)
        val pixels = scaledWidth * scaledHeight
        // Planar layout: channel c occupies the slice starting at c × pixels.
        val probabilities = model.run(longArrayOf(1, 3, scaledHeight.toLong(), scaledWidth.toLong()), pixels * 3) { data ->
            val bgr = resized.bgr
            for (channel in 0 until 3) {
                // (v / 255 − mean) / std is folded into one multiply and one add per value.
                val scaleBy = 1f / (255f * STANDARD_DEVIATION[channel])
                val offset = -MEAN[channel] / STANDARD_DEVIATION[channel]
                for (pixel in 0 until pixels) {
                    // Masking with 0xFF turns the signed byte into 0..255.
                    data.put(channel * pixels + pixel, (bgr[pixel * 3 + channel].toInt() and 0xFF) * scaleBy + offset)
                }
            }
        }.values
        if (mask.size < pixels) mask = BooleanArray(pixels)
        for (pixel in 0 until pixels) mask[pixel] = probabilities[pixel] > MASK_THRESHOLD
        // Separate X and Y factors undo the rounding drift, e.g. 2160 / 1088 vertically but 3840 /
        // 1920 horizontally.
        return findBoxes(probabilities, scaledWidth, scaledHeight, image.width.toDouble() / scaledWidth, image.height.toDouble() / scaledHeight)
    }

    private fun detectRegion(image: PixelImage, lineHeightPixels: Double): List<DetectedBox> {
        // DetectorSizing supplies both the scaled size and a padded tensor size. The fill below
        // relies on the padded size being at least the scaled size.
        val sizing = DetectorSizing.plan(image.width, image.height, DetectorSizing.regionScale(lineHeightPixels))
        val resized = if (sizing.scaledWidth == image.width && sizing.scaledHeight == image.height) image
            else image.resized(sizing.scaledWidth, sizing.scaledHeight)
        val paddedWidth = sizing.paddedWidth
        val paddedHeight = sizing.paddedHeight
        val pixels = paddedWidth * paddedHeight
        val probabilities = model.run(longArrayOf(1, 3, paddedHeight.toLong(), paddedWidth.toLong()), pixels * 3) { data ->
            val bgr = resized.bgr
            for (channel in 0 until 3) {
                val scaleBy = 1f / (255f * STANDARD_DEVIATION[channel])
                val offset = -MEAN[channel] / STANDARD_DEVIATION[channel]
                for (y in 0 until paddedHeight) {
                    // Padding rows and columns repeat the last real row or column.
                    val sourceY = minOf(y, sizing.scaledHeight - 1)
                    for (x in 0 until paddedWidth) {
                        val sourceX = minOf(x, sizing.scaledWidth - 1)
                        data.put(
                            channel * pixels + y * paddedWidth + x,
                            (bgr[(sourceY * sizing.scaledWidth + sourceX) * 3 + channel].toInt() and 0xFF) * scaleBy + offset,
                        )
                    }
                }
            }
        }.values
        if (mask.size < pixels) mask = BooleanArray(pixels)
        for (y in 0 until paddedHeight) {
            for (x in 0 until paddedWidth) {
                val pixel = y * paddedWidth + x
                // Padding pixels are forced off, so no contour can start in the padded margin.
                mask[pixel] = y < sizing.scaledHeight && x < sizing.scaledWidth && probabilities[pixel] > MASK_THRESHOLD
            }
        }
        // The padded width is passed as the row stride of the probability map. Scales use the
        // unpadded size, so the margin does not stretch mapped coordinates.
        return findBoxes(
            probabilities,
            paddedWidth,
            paddedHeight,
            image.width.toDouble() / sizing.scaledWidth,
            image.height.toDouble() / sizing.scaledHeight,
        )
    }

    private fun findBoxes(
        probabilities: FloatArray,
        inputWidth: Int,
        inputHeight: Int,
        scaleX: Double,
        scaleY: Double,
    ): List<DetectedBox> {
        val boxes = ArrayList<DetectedBox>()
        for (contour in ContourFinder.find(mask, inputWidth, inputHeight, MAXIMUM_CONTOURS)) {
            val area = BoxGeometry.polygonArea(contour)
            // Contours below 9 square pixels of area are discarded.
            if (area < MINIMUM_AREA) continue
            // The mean probability inside the contour must reach 0.6, a stricter bar than the 0.3
            // mask threshold.
            if (meanInside(contour, probabilities, inputWidth) < BOX_THRESHOLD) continue
            val perimeter = BoxGeometry.perimeter(contour)
            if (perimeter == 0.0) continue
            // The unclip distance is area × 1.5 / perimeter. For a 100×10 contour, that is 1000 ×
            // 1.5 / 220 ≈ 6.8 pixels outward. A null result skips the contour.
            val rect = BoxGeometry.unclippedMinAreaRect(contour, area * UNCLIP_RATIO / perimeter) ?: continue
            // The short side is checked in model-input pixels, before mapping back to the image.
            if (BoxGeometry.shortSide(rect) < MINIMUM_SIDE_PIXELS) continue
            val mapped = rect.corners.map { Point(it.x * scaleX, it.y * scaleY) }
            boxes += DetectedBox(BoxGeometry.orderCorners(mapped))
        }
        return boxes
    }

    /**
     * Averages the probabilities of the pixels covered by the contour polygon, rasterized inside
     * its bounding box.
     */
    private fun meanInside(contour: Contour, probabilities: FloatArray, width: Int): Double {
        var minimumX = Int.MAX_VALUE
        var maximumX = Int.MIN_VALUE
        var minimumY = Int.MAX_VALUE
        var maximumY = Int.MIN_VALUE
        for (i in 0 until contour.pointCount) {
            minimumX = min(minimumX, contour.x(i))
            maximumX = max(maximumX, contour.x(i))
            minimumY = min(minimumY, contour.y(i))
            maximumY = max(maximumY, contour.y(i))
        }
        val offsetX = minimumX
        val offsetY = minimumY
        val boxWidth = maximumX - minimumX + 1
        val boxHeight = maximumY - minimumY + 1
        val inside = BooleanArray(boxWidth * boxHeight)
        // Scanline fill of the contour polygon within its bounding box.
        for (row in 0 until boxHeight) {
            val y = offsetY + row
            val crossings = ArrayList<Double>()
            for (i in 0 until contour.pointCount) {
                val j = (i + 1) % contour.pointCount
                val yi = contour.y(i)
                val yj = contour.y(j)
                // The half-open test counts a shared vertex once and ignores horizontal edges,
                // keeping crossings paired.
                if ((yi <= y && y < yj) || (yj <= y && y < yi)) {
                    crossings += contour.x(i) + (contour.x(j) - contour.x(i)).toDouble() * (y - yi) / (yj - yi)
                }
            }
            crossings.sort()
            var k = 0
            while (k + 1 < crossings.size) {
                // Consecutive crossing pairs bound an interior span. The span is rounded inward to
                // whole pixels and clamped to the bounding box.
                val from = ceil(crossings[k]).toInt().coerceAtLeast(offsetX)
                val to = floor(crossings[k + 1]).toInt().coerceAtMost(offsetX + boxWidth - 1)
                for (x in from..to) inside[row * boxWidth + x - offsetX] = true
                k += 2
            }
        }
        // The boundary itself always counts as inside.
        for (i in 0 until contour.pointCount) {
            // Scanline spans can miss boundary pixels. A contour lying on one row, for example,
            // has only horizontal edges and so no crossings.
            inside[(contour.y(i) - offsetY) * boxWidth + contour.x(i) - offsetX] = true
        }
        var sum = 0.0
        var count = 0
        for (row in 0 until boxHeight) {
            for (column in 0 until boxWidth) {
                if (!inside[row * boxWidth + column]) continue
                sum += probabilities[(offsetY + row) * width + offsetX + column]
                count++
            }
        }
        return if (count == 0) 0.0 else sum / count
    }

    private companion object {
        /**
         * These are the per-channel mean and standard deviation on a 0..1 scale, indexed in the
         * order of bytes in bgr.
         */
        val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
        val STANDARD_DEVIATION = floatArrayOf(0.229f, 0.224f, 0.225f)

        /**
         * The mask uses a low threshold to grow regions, while the box threshold tests the mean
         * inside each contour.
         */
        const val MASK_THRESHOLD = 0.3f
        const val BOX_THRESHOLD = 0.6
        const val MINIMUM_AREA = 9.0
        const val MINIMUM_SIDE_PIXELS = 5.0
        const val UNCLIP_RATIO = 1.5
        const val SIDE_MULTIPLE = 32
        const val MAXIMUM_CONTOURS = 1_000
        const val MINIMUM_SIDE = 32
        const val FULL_FRAME_LONG_SIDE = 1920.0
    }
}
