package dev.telsalio.core

/**
 * Запрос к аудиодвижку.
 */
data class SpeechRequest(
    val id: String,
    val text: String,
    val voice: ResolvedVoice,
    val role: SpeakerRole,
    val isOverlap: Boolean = false,
    val baseStyle: String? = null,
    val language: VoiceLanguage = VoiceLanguage.russian,
)
