package dev.telsalio.core

/** Something the engine wants its owner to know. */
sealed interface EngineEvent {
    data class StartSpeaking(val request: SpeechRequest) : EngineEvent
    data class PrefetchSpeech(val request: SpeechRequest) : EngineEvent
    data class Log(val entry: LogEntry) : EngineEvent
    data class ProfileChanged(val profile: GameProfile) : EngineEvent
    /**
     * As a data object it has no payload, and every LinesChanged equals every other.
     */
    data object LinesChanged : EngineEvent

    /** Seconds per character for each voice. */
    data class VoicePacesChanged(val secondsPerCharacter: Map<String, Double>) : EngineEvent
}
