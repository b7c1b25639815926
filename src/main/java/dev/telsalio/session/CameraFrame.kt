package dev.telsalio.session

import dev.telsalio.core.PixelImage

/**
 * A captured camera frame: the frame image plus the pose the camera reported when it was
 * taken.
 */
class CameraFrame(
    val image: PixelImage,
    /** The frame's coordinate size. */
    val frameWidth: Int,
    val frameHeight: Int,
    val rotationDegrees: Int,
    val zoomRatio: Float,
    /** The frame's capture time. */
    val timeSeconds: Double,
)
