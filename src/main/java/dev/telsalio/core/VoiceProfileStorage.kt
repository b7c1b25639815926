package dev.telsalio.core

/**
 * Persistence for per-game voice profiles.
 */
interface VoiceProfileStorage {
    /** The saved profile for [gameId], or null when none is stored. */
    fun load(gameId: String): GameVoiceProfile?

    /** Saves the profile. Returns false when persisting failed. */
    fun save(profile: GameVoiceProfile): Boolean
}
