package dev.telsalio.core

/**
 * Calibration snapshot of where subtitles appear. A square frame counts as portrait. centerXInBox
 * subtracts box.left, so centerX 640 with left 400 gives 240.
 */
data class SubtitleRegion(
    val box: PixelRect,
    val frameWidth: Int,
    val frameHeight: Int,
    val rotationDegrees: Int,
    val zoomRatio: Float,
    val lineHeightPixels: Float,
    val alignment: SubtitleAlignment,
    val calibratedAtEpochMilliseconds: Long,
    // Where the text's horizontal center sits, in the calibrated frame. Null when
    // it was not captured.
    val centerX: Float? = null,
) {
    // True when the calibrated frame was wider than it was tall.
    val wasCalibratedInLandscape: Boolean get() = frameWidth > frameHeight

    /** Horizontal text center relative to the box's left edge, in calibrated pixels. */
    val centerXInBox: Double? get() = centerX?.let { it.toDouble() - box.left }
}
