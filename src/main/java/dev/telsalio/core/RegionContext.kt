package dev.telsalio.core

/** The capture frame's size, rotation and zoom state that regions are
 *  expressed in. */
data class RegionContext(
    val frameWidth: Int,
    val frameHeight: Int,
    /** the capture rotation the region refers to. */
    val rotationDegrees: Int,
    /** the zoom ratio at calibration time. */
    val zoomRatio: Float,
    val calibratedAtEpochMilliseconds: Long,
)
