package dev.telsalio.session

import kotlinx.coroutines.flow.StateFlow

/**
 * Per-frame image stream behind a session.
 */
interface FrameSource {
    /**
     * Frames for [request] go to [handler]; [updateRequest] replaces the request mid-stream only
     * where a source overrides its no-op.
     */
    fun start(request: FrameRequest, handler: FrameHandler): Boolean
    fun stop()
    fun lockFocusAt(centerX: Float, centerY: Float)
    fun unlockFocus()

    /** Current zoom ratio of the source. */
    val zoomRatio: StateFlow<Float>

    /** Whether the underlying capture surface is currently in landscape orientation. */
    val isLandscape: StateFlow<Boolean>

    /**
     * Replace the capture request mid-stream. No-op by default.
     */
    fun updateRequest(request: FrameRequest) {}

}
