package dev.telsalio.session

import dev.telsalio.core.ViewRect

/**
 * isRunning and canStart are separate fields, so a stopped capture is not assumed to be startable.
 */
data class ReadingPreviewState(
    val isRunning: Boolean,
    val rows: List<ReadRow>,
    val ocrMilliseconds: Int,
    val framesPerSecond: Float,
    /** Whether a capture can be started. */
    val canStart: Boolean,
    /** Whether the subtitle region needs to be calibrated again. */
    val needsRecalibration: Boolean,
    /** Where the region sits on the view; null when unset. */
    val regionViewRect: ViewRect? = null,
)
