package dev.telsalio.session

/**
 * Functional interface that turns each CameraFrame into a FrameOutcome, so a lambda can implement
 * it.
 */
fun interface FrameHandler {
    fun onFrame(frame: CameraFrame): FrameOutcome
}
