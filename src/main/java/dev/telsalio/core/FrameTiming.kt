package dev.telsalio.core

/**
 * What one frame cost, for the performance summary. Shape only — the caller formats.
 *
 * @param secondsSincePrevious wall time since the previous frame, or `null` when there is none.
 */
public data class FrameTiming(
    val ocrMilliseconds: Double?,
    val secondsSincePrevious: Double?,
    val emptyFramesBefore: Int,
)
