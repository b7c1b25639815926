/*
 * Records one sighting of a cue in a frame, along with when it first appeared. rawText defaults to
 * text, and the remaining extras default to zero or null.
 */
package dev.telsalio.core

data class CueObservation(
    val cueId: Int,
    val speaker: String?,
    val text: String,
    val firstSeenFrameIndex: Int,
    val firstSeenTime: Double,
    val frameIndex: Int,
    val time: Double,
    val luminance: Double,
    val centerY: Double,
    val rawText: String = text,
    val centerOffset: Double = 0.0,
    val speakerRule: SpeakerRule? = null,
    val continuationOf: String? = null,
)
