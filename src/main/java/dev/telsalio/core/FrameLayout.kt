package dev.telsalio.core

/** Everything layout-related learned from one frame: the reading and the column samples that
 * came with it.
 *
 *  @property reading The frame's recognized lines.
 *  @property columnSamples The per-column samples of the frame.
 */
public data class FrameLayout(
    val reading: FrameReading,
    val columnSamples: List<Double>,
)
