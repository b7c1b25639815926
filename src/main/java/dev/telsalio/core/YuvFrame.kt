package dev.telsalio.core

import java.nio.ByteBuffer

/**
 * A single captured YUV_420_888 frame, wrapped in platform-agnostic types: the plane buffers
 * with their strides, the crop rectangle in buffer coordinates, and the rotation to apply for
 * upright display.
 *
 * [uprightWidth]/[uprightHeight] are the post-rotation dimensions —
 * `(cropRect.width, cropRect.height)` for 0/180 rotation, swapped for 90/270.
 */
class YuvFrame(
    val width: Int,
    val height: Int,
    val yPlane: ByteBuffer,
    val yRowStride: Int,
    val uPlane: ByteBuffer,
    val vPlane: ByteBuffer,
    val chromaRowStride: Int,
    val chromaPixelStride: Int,
    val cropRect: PixelRect,
    val rotationDegrees: Int,
) {
    /**
     * A rotation of 90 or 270 swaps the axes. For example, a 640×480 crop at 90° is 480 wide and
     * 640 tall upright.
     */
    val uprightWidth: Int get() = if (rotationDegrees % 180 == 0) cropRect.width else cropRect.height
    val uprightHeight: Int get() = if (rotationDegrees % 180 == 0) cropRect.height else cropRect.width
}
