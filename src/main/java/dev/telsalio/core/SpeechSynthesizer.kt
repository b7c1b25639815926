/*
 * Declares suspending preparation and synthesis, where synthesize passes audio to onChunk and
 * returns a SynthesisReceipt.
 */
package dev.telsalio.core

/** Синтезатор сообщает о сбоях через SpeechSynthesisError. */
interface SpeechSynthesizer {
    @Throws(SpeechSynthesisError::class)
    suspend fun prepare()

    @Throws(SpeechSynthesisError::class)
    suspend fun synthesize(request: SynthesisRequest, onChunk: (AudioChunk) -> Unit): SynthesisReceipt
}
