package dev.telsalio.core

/**
 * Where voice profiles are fetched from, keyed by game id.
 */
fun interface VoiceProfileSource {
    /**
     * Fetch the profile for [gameId], conditional on the version the caller already holds.
     * If the source holds the same version it returns [VoiceProfileFetch.Unchanged].
     */
    suspend fun fetch(gameId: String, knownVersion: String?): VoiceProfileFetch
}
