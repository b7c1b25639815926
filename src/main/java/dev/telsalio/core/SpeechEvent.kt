package dev.telsalio.core

/**
 * Progress reported by [SpeechOutput.speak].
 */
sealed interface SpeechEvent {
    /**
     * Playback has started.
     *
     * @property synthesisMilliseconds time spent producing the audio.
     * @property leadingSilenceMilliseconds leading silence of the audio.
     * @property engine the engine that answered.
     * @property fromCache true when the file came from the disk cache.
     */
    data class Started(
        val synthesisMilliseconds: Double,
        val leadingSilenceMilliseconds: Double,
        val engine: SpeechEngine,
        val fromCache: Boolean,
        /** Started from audio fetched by [SpeechOutput.prefetch]. */
        val isPrefetched: Boolean = false
    ) : SpeechEvent

    /** Seconds of synthesized audio received. */
    data class Received(val audioSeconds: Double) : SpeechEvent

    /** Playback ended. */
    data object Finished : SpeechEvent

    /** The request failed with [failure]. */
    data class Failed(val failure: SpeechFailure) : SpeechEvent
}
