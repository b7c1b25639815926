package dev.telsalio.core

/**
 * A BGR8 image — 3 bytes per pixel, blue first, each channel on the 0-255 scale.
 */
class PixelImage(
    val width: Int,
    val height: Int,
    val bgr: ByteArray,
) {
    init {
        require(width >= 0 && height >= 0) { "Image size must not be negative: ${width}x$height" }
        // The data must hold exactly 3 bytes for every pixel, with no padding between rows.
        require(bgr.size == width * height * CHANNELS) {
            "Pixel data size ${bgr.size} does not fit ${width}x$height"
        }
    }

    /** The blue channel of the pixel at [x], [y], on the 0-255 scale. */
    fun blue(x: Int, y: Int): Int = bgr[(y * width + x) * CHANNELS].toInt() and 0xFF

    /** The green channel of the pixel at [x], [y], on the 0-255 scale. */
    fun green(x: Int, y: Int): Int = bgr[(y * width + x) * CHANNELS + 1].toInt() and 0xFF

    /** The red channel of the pixel at [x], [y], on the 0-255 scale. */
    fun red(x: Int, y: Int): Int = bgr[(y * width + x) * CHANNELS + 2].toInt() and 0xFF

    /** The part of this image inside [box], clamped to the image edges. */
    fun crop(box: PixelRect): PixelImage {
        // Clamping drops the part of the box outside the image and does not shift it: left -5 with
        // width 10 gives a 5-wide crop from column 0.
        val left = box.left.coerceIn(0, width)
        val top = box.top.coerceIn(0, height)
        // Right is never below left, so a box wholly outside gives an empty image, not a negative
        // size.
        val right = (box.left + box.width).coerceIn(left, width)
        val bottom = (box.top + box.height).coerceIn(top, height)
        val cropWidth = right - left
        val cropHeight = bottom - top
        val result = ByteArray(cropWidth * cropHeight * CHANNELS)
        for (row in 0 until cropHeight) {
            val from = ((top + row) * width + left) * CHANNELS
            // Rows are copied one at a time because source rows lie a full image width apart.
            System.arraycopy(bgr, from, result, row * cropWidth * CHANNELS, cropWidth * CHANNELS)
        }
        return PixelImage(cropWidth, cropHeight, result)
    }

    /**
     * Resized to [newWidth]×[newHeight] with bilinear interpolation.
     *
     * Sampling aligns pixel centres, so an upscale stays symmetric.
     */
    fun resized(newWidth: Int, newHeight: Int): PixelImage {
        require(newWidth > 0 && newHeight > 0) { "Target size must be positive: ${newWidth}x$newHeight" }
        // An empty source has no pixel to sample.
        require(width > 0 && height > 0) { "Cannot resize an empty image" }
        val result = ByteArray(newWidth * newHeight * CHANNELS)
        val xScale = width.toDouble() / newWidth
        val yScale = height.toDouble() / newHeight

        val leftOf = IntArray(newWidth * 2) // leftOf[x], rightOf[x], interleaved: bilinear needs both
        val horizontalWeight = FloatArray(newWidth)
        for (x in 0 until newWidth) {
            // Pixel centres are aligned: 2 columns scaled to 4 sample at 0 (from -0.25), 0.25,
            // 0.75 and 1.25.
            val source = ((x + 0.5) * xScale - 0.5).coerceAtLeast(0.0)
            val left = source.toInt().coerceAtMost(width - 1)
            leftOf[x * 2] = left
            // At the last column the right neighbour clamps to the left one, so the edge pixel
            // repeats.
            leftOf[x * 2 + 1] = (left + 1).coerceAtMost(width - 1)
            // The weight is how far the sample lies past the left column, from 0 to 1.
            horizontalWeight[x] = (source - left).toFloat().coerceIn(0f, 1f)
        }

        for (y in 0 until newHeight) {
            val source = ((y + 0.5) * yScale - 0.5).coerceAtLeast(0.0)
            val topRow = source.toInt().coerceAtMost(height - 1)
            val bottomRow = (topRow + 1).coerceAtMost(height - 1)
            val verticalWeight = (source - topRow).toFloat().coerceIn(0f, 1f)
            for (x in 0 until newWidth) {
                val rightWeight = horizontalWeight[x]
                val left = leftOf[x * 2]
                val right = leftOf[x * 2 + 1]
                for (channel in 0 until CHANNELS) {
                    val topLeft = bgr[(topRow * width + left) * CHANNELS + channel].toInt() and 0xFF
                    val topRight = bgr[(topRow * width + right) * CHANNELS + channel].toInt() and 0xFF
                    val bottomLeft = bgr[(bottomRow * width + left) * CHANNELS + channel].toInt() and 0xFF
                    val bottomRight = bgr[(bottomRow * width + right) * CHANNELS + channel].toInt() and 0xFF

                    val top = topLeft + (topRight - topLeft) * rightWeight
                    val bottom = bottomLeft + (bottomRight - bottomLeft) * rightWeight
                    val blended = top + (bottom - top) * verticalWeight
                    // toInt truncates, so adding 0.5 rounds the non-negative blend to the nearest
                    // value.
                    result[(y * newWidth + x) * CHANNELS + channel] = (blended + 0.5f).toInt().coerceIn(0, 255).toByte()
                }
            }
        }
        return PixelImage(newWidth, newHeight, result)
    }

    /** Each pixel as an opaque ARGB int: alpha 0xFF, then red, green and blue. */
    fun toArgb(): IntArray = IntArray(width * height) { pixel ->
        val at = pixel * CHANNELS
        // Bytes run blue, green, red within each pixel.
        val blue = bgr[at].toInt() and 0xFF
        val green = bgr[at + 1].toInt() and 0xFF
        val red = bgr[at + 2].toInt() and 0xFF
        (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

    companion object {
        const val CHANNELS = 3
    }
}
