package dev.telsalio.core

import java.nio.ByteBuffer

/**
 * Converts a sub-region of a [YuvFrame]'s upright view into a [PixelImage] with three bytes per
 * pixel in the order B, G, R: crop -> rotation -> YUV->RGB.
 *
 * Only the bounding block of luma and chroma bytes the region touches is copied out of the
 * planes; every output pixel is then looked up through per-column and per-row offsets.
 */
object YuvRegionConverter {

    /**
     * Converts [region] — in the frame's upright (post-rotation) pixel space — to a new
     * [PixelImage]. A null [region] converts the whole upright frame. The region is clamped to
     * the upright bounds; an empty result carries no bytes.
     */
    fun convert(frame: YuvFrame, region: PixelRect?): PixelImage {
        val boundWidth = frame.uprightWidth
        val boundHeight = frame.uprightHeight
        val rect = region ?: PixelRect(0, 0, boundWidth, boundHeight)
        // The right and bottom edges are clamped to at least the left and top, so the size is
        // never negative. For example, left −10 with width 50 gives columns 0 to 40, a width of
        // 40.
        val outLeftUpright = rect.left.coerceIn(0, boundWidth)
        val outTopUpright = rect.top.coerceIn(0, boundHeight)
        val outRightUpright = (rect.left + rect.width).coerceIn(outLeftUpright, boundWidth)
        val outBottomUpright = (rect.top + rect.height).coerceIn(outTopUpright, boundHeight)
        val outWidth = outRightUpright - outLeftUpright
        val outHeight = outBottomUpright - outTopUpright

        // An empty region returns before any plane read. It also keeps the arrays passed to min()
        // and max() non-empty.
        if (outWidth == 0 || outHeight == 0) {
            return PixelImage(outWidth, outHeight, ByteArray(0))
        }

        val cropW = frame.cropRect.width
        val cropH = frame.cropRect.height
        val cropX = frame.cropRect.left
        val cropY = frame.cropRect.top
        val rotation = frame.rotationDegrees
        val axesSwapped = rotation == 90 || rotation == 270

        // Buffer coordinate each upright column of the region maps to.
        val fromUprightX = IntArray(outWidth) { col ->
            val x = outLeftUpright + col
            when (rotation) {
                // At 90°, upright column 0 maps to the last crop row in the buffer, and later
                // columns move upward.
                90 -> cropY + cropH - 1 - x
                180 -> cropX + cropW - 1 - x
                270 -> cropY + x
                else -> cropX + x
            }
        }
        // Buffer coordinate each upright row of the region maps to.
        val fromUprightY = IntArray(outHeight) { row ->
            val y = outTopUpright + row
            when (rotation) {
                // At 90°, upright row y reads buffer column cropX + y.
                90 -> cropX + y
                180 -> cropY + cropH - 1 - y
                270 -> cropX + cropW - 1 - y
                else -> cropY + y
            }
        }

        // Rotation by 90/270 swaps which upright axis runs along the buffer's columns.
        val bufferXs = if (axesSwapped) fromUprightY else fromUprightX
        val bufferYs = if (axesSwapped) fromUprightX else fromUprightY
        val minX = bufferXs.min()
        val minY = bufferYs.min()
        val lumaSpan = bufferXs.max() - minX + 1
        val lumaRows = bufferYs.max() - minY + 1
        val pixelStride = frame.chromaPixelStride
        // Chroma is subsampled 2×2, so halving a luma coordinate gives its chroma sample. For
        // example, luma x 5 maps to chroma column 2.
        val minChromaX = minX shr 1
        val minChromaY = minY shr 1
        val chromaCols = (bufferXs.max() shr 1) - minChromaX
        val chromaRows = (bufferYs.max() shr 1) - minChromaY + 1
        // The span stops at the last sample's byte rather than a full stride. For example, 4
        // chroma columns at pixel stride 2 give 3·2 + 1 = 7 bytes, so nothing is read past the
        // final sample of an interleaved plane.
        val chromaSpan = chromaCols * pixelStride + 1

        val luma = ByteArray(lumaSpan * lumaRows)
        // duplicate() gives an independent position, so seeking here leaves the frame's own buffer
        // position unchanged.
        val yBuffer = frame.yPlane.duplicate()
        for (row in 0 until lumaRows) {
            yBuffer.position((minY + row) * frame.yRowStride + minX)
            yBuffer.get(luma, row * lumaSpan, lumaSpan)
        }
        val uBytes = copyChroma(frame.uPlane, frame, minChromaX, minChromaY, chromaRows, chromaSpan)
        val vBytes = copyChroma(frame.vPlane, frame, minChromaX, minChromaY, chromaRows, chromaSpan)

        // The offsets are precomputed once per buffer column and row, so the pixel loop only adds
        // two table entries.
        val lumaColOffset = IntArray(bufferXs.size) { bufferXs[it] - minX }
        val lumaRowOffset = IntArray(bufferYs.size) { (bufferYs[it] - minY) * lumaSpan }
        val chromaColOffset = IntArray(bufferXs.size) { ((bufferXs[it] shr 1) - minChromaX) * pixelStride }
        val chromaRowOffset = IntArray(bufferYs.size) { ((bufferYs[it] shr 1) - minChromaY) * chromaSpan }

        // Offsets indexed by upright column and by upright row.
        val lumaByColumn = if (axesSwapped) lumaRowOffset else lumaColOffset
        val lumaByRow = if (axesSwapped) lumaColOffset else lumaRowOffset
        val chromaByColumn = if (axesSwapped) chromaRowOffset else chromaColOffset
        val chromaByRow = if (axesSwapped) chromaColOffset else chromaRowOffset

        val rgb = ByteArray(outWidth * outHeight * PixelImage.CHANNELS)
        var dst = 0
        for (row in 0 until outHeight) {
            val lumaRow = lumaByRow[row]
            val chromaRow = chromaByRow[row]
            for (col in 0 until outWidth) {
                val y = luma[lumaByColumn[col] + lumaRow].toInt() and 0xFF
                val chromaIndex = chromaByColumn[col] + chromaRow
                // The chroma bytes carry a 128 bias. Equal cb and cr of 128 give grey, for example
                // Y 100 becomes B, G, R 100.
                val cb = (uBytes[chromaIndex].toInt() and 0xFF) - 128
                val cr = (vBytes[chromaIndex].toInt() and 0xFF) - 128
                // These are the full-range BT.601 (JFIF) YCbCr to RGB coefficients.
                rgb[dst] = clampToByte(y + cb * 1.772f) // B
                rgb[dst + 1] = clampToByte(y - 0.344136f * cb - cr * 0.714136f) // G
                rgb[dst + 2] = clampToByte(y + 1.402f * cr) // R
                dst += PixelImage.CHANNELS
            }
        }

        return PixelImage(outWidth, outHeight, rgb)
    }

    // Copies [rows] rows of [span] bytes from a chroma plane, starting at the given chroma sample.
    private fun copyChroma(
        plane: ByteBuffer,
        frame: YuvFrame,
        minChromaX: Int,
        minChromaY: Int,
        rows: Int,
        span: Int,
    ): ByteArray {
        val bytes = ByteArray(rows * span)
        val buffer = plane.duplicate()
        for (row in 0 until rows) {
            buffer.position((minChromaY + row) * frame.chromaRowStride + frame.chromaPixelStride * minChromaX)
            buffer.get(bytes, row * span, span)
        }
        return bytes
    }

    /**
     * Adding 0.5 rounds to the nearest value, then the result is clamped. For example, 254.6
     * becomes 255 and 300 becomes 255; negatives become 0.
     */
    private fun clampToByte(value: Float): Byte = (value + 0.5f).toInt().coerceIn(0, 255).toByte()
}
