/*
 * Joins a queued line and its chosen voice with mutable playback state that the engine fills in
 * while the line plays.
 */
package dev.telsalio.core

/**
 * A line taken from the queue to be spoken, with what the engine learns while it plays.
 * [slotFreedAt] is when a finishing line made room for it; null for an overlapping start.
 */
internal class ActiveLine(
    val line: QueuedLine,
    val voice: ResolvedVoice,
    val slotFreedAt: Double?,
    val isOverlap: Boolean,
) {
    /**
     * All playback fields begin false or null, and the engine sets them as playback goes on.
     */
    var hasStarted = false
    /** The lag at the moment the line started, frozen from then on. */
    var startLagSeconds: Double? = null
    /** The last tempo sent for this line. */
    var sentTempo: Double? = null
    var paceNote: String? = null
    /** Set once the same subtitle has left the screen. */
    var isCaughtUp = false
}
