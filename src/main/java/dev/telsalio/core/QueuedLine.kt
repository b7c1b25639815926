package dev.telsalio.core

/**
 * A line queued for speech, carrying the OCR timing and speaker details from the frame in which it
 * was first seen.
 */
data class QueuedLine(
    val id: String,
    val speakerId: String?,
    val speakerName: String?,
    val text: String,
    val firstSeenFrameIndex: Int,
    val firstSeenTime: Double,
    val ocrMilliseconds: Double?,
    val isNewCharacter: Boolean,
    val role: SpeakerRole,
    val rawText: String = text,
    val speakerRule: SpeakerRule? = null,
    val isSpacesRestored: Boolean = false,
    val centerOffset: Double    = 0.0,
    val centerY:      Double    = 0.0,
)
