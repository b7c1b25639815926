package dev.telsalio.core

/**
 * One subtitle line the engine is tracking right now: who is speaking, what
 * the line has become, which voice speaks it, and where it is in its life.
 */
data class CurrentLine(
    val id: String,
    val speakerName: String?,
    val text: String,
    val voice: ResolvedVoice,
    val state: LineState,
)
