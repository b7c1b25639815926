package dev.telsalio.session

import dev.telsalio.core.PixelRect

/**
 * What a [FrameSource] needs to know about the frames it should deliver: the whole frame,
 * or just a region of it.
 */
sealed interface FrameRequest {
    /** Frames for the region [box]. */
    data class Region(val box: PixelRect) : FrameRequest

    /** Deliver full frames. */
    data object WholeFrame : FrameRequest
}
