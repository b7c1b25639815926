package dev.telsalio.core

/**
 * Streams synthesized audio to the output device.
 */
interface AudioSink {
    /** Begins an utterance's chunk stream. */
    fun begin(utteranceId: String, pitchSemitones: Double, rate: Double, gain: Double)

    /** Enqueues one synthesized chunk for the utterance. */
    fun enqueue(chunk: AudioChunk, utteranceId: String)

    /** Marks the utterance's stream end; `whenDrained` fires once its queued
     *  audio has played. */
    fun finish(utteranceId: String, whenDrained: () -> Unit)

    /** Discards the utterance's pending and in-flight audio. */
    fun cancel(utteranceId: String)

    /** Throws AudioSinkException if the output can't start. */
    @Throws(AudioSinkException::class)
    fun start()

    /** Stops and resets the output. */
    fun stop()

    /** Sets a live gain for the utterance. */
    fun setGain(utteranceId: String, gain: Double)

    /** Sets the tempo, swept over `rampSeconds`; pass null to clear back to
     *  the base rate. */
    fun setTempo(utteranceId: String, tempo: Double?, rampSeconds: Double)

    /** Sets a persistent rate scale (1.0 = neutral). */
    fun setRate(rate: Double)

    /** Sets the output volume (1.0 = full volume, 0.0 = silent). */
    fun setVolume(volume: Double)
}
