package dev.telsalio.core

/**
 * Mapping of a box detected in the capture bitmap (pixel coordinates of
 * the frame) to normalized coordinates relative to the frame, clamped to [0, 1].
 */
object ImageToViewMapper {
    fun map(box: PixelRect, frameWidth: Int, frameHeight: Int): ViewRect {
        // Zero or negative sizes throw here rather than dividing into infinite or NaN coordinates.
        require(frameWidth > 0 && frameHeight > 0) {
            "Frame size must be positive: ${frameWidth}x$frameHeight"
        }
        val w = frameWidth.toFloat()
        val h = frameHeight.toFloat()
        // Clamping cuts boxes at the frame edge: left 1900, width 200 in a 1920-wide frame gives
        // right 1.0.
        return ViewRect(
            left = (box.left / w).coerceIn(0f, 1f),
            top = (box.top / h).coerceIn(0f, 1f),
            right = ((box.left + box.width) / w).coerceIn(0f, 1f),
            bottom = ((box.top + box.height) / h).coerceIn(0f, 1f),
        )
    }
}
