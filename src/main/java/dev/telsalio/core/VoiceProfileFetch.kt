package dev.telsalio.core

/**
 * The result of [VoiceProfileSource.fetch].
 *
 * `Fresh` carries a profile the caller does not already hold (unknown game, or a bumped version).
 * `Unchanged` means the caller already holds the current version.
 */
sealed interface VoiceProfileFetch {
    /**
     * Fresh carries a profile whose version differs from the one the caller passed in.
     */
    data class Fresh(val profile: GameVoiceProfile) : VoiceProfileFetch

    /**
     * Unchanged carries no payload, so one shared instance serves every call.
     */
    data object Unchanged : VoiceProfileFetch

    /** The fetch could not be performed. */
    data class Unavailable(val reason: String) : VoiceProfileFetch
}
