/*
 * Immutable record of one logged line with its frame, time, text, decision and optional speech
 * details.
 */
package dev.telsalio.core

/**
 * Callers may omit rawText and note, which then default to an empty string and null.
 */
data class LogEntry(
    val id: Int,
    val frameIndex: Int,
    val time: Double,
    val speakerName: String?,
    val text: String,
    val script: TextScript,
    val decision: LogDecision,
    val voice: ResolvedVoice?,
    val isNewCharacter: Boolean,
    val latency: LatencyMetrics?,
    val engine: SpeechEngine?,
    val role: SpeakerRole?,
    val rawText: String = "",
    val note: String? = null,
)
