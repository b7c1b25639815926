package dev.telsalio.core

import kotlinx.coroutines.flow.Flow

/**
 * The player's boundary to speech production.
 */
interface SpeechOutput {
    /** Prepares the output and returns any warnings found while doing so. */
    suspend fun prepare(): List<AppWarning>

    /** Warnings that apply to the running output. */
    fun runtimeWarnings(): Set<AppWarning>

    /** Speak one line, streaming progress. */
    fun speak(request: SpeechRequest): Flow<SpeechEvent>

    /** Prepares [request] ahead of time without playing it. */
    fun prefetch(request: SpeechRequest)

    /** Sets the speaking rate multiplier. */
    fun setRateMultiplier(rate: Double)

    /** Sets the output volume. */
    fun setVolume(volume: Double)

    /** Enables or disables the Gemini engine. */
    fun setGeminiEnabled(enabled: Boolean)

    /** Sets the [tempo] for the line [lineId], ramping over [rampSeconds]. */
    fun setTempo(lineId: String, tempo: Double?, rampSeconds: Double)

    /** Stop whatever is playing. */
    fun stop()

    /** Shuts the output down. */
    fun shutDown()
}
