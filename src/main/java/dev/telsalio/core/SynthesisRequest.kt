package dev.telsalio.core

/**
 * Language is not derived from voiceId; both are set independently.
 */
data class SynthesisRequest(
    val text: String,
    val voiceId: String,
    val speakingRate: Double,
    val style: String? = null,
    // Voice language for this cue. Defaults to Russian.
    val language: VoiceLanguage = VoiceLanguage.russian,
)
