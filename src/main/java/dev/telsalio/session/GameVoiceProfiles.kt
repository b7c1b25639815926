/*
 * Keeps voice profiles in a state flow keyed by game id. loadStored fills an entry from storage at
 * most once per game, and refresh runs it first, then asks the source for anything newer than the
 * current version. A fresh profile is saved and replaces the entry, an unchanged result leaves it,
 * and a failed fetch is turned into an Unavailable result that is only logged. Refreshes run one
 * at a time under a mutex, while loadStored uses a monitor so non-suspending callers can use it
 * too.
 */
package dev.telsalio.session

import dev.telsalio.core.GameVoiceProfile
import dev.telsalio.core.VoiceProfileFetch
import dev.telsalio.core.VoiceProfileSource
import dev.telsalio.core.VoiceProfileStorage
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Voice [GameVoiceProfile]s observable by game id, loaded from [storage] and refreshed
 * from [source].
 */
class GameVoiceProfiles(
    private val source: VoiceProfileSource,
    private val storage: VoiceProfileStorage,
    private val log: (String) -> Unit = {},
) {
    private val mutableProfiles = MutableStateFlow<Map<String, GameVoiceProfile>>(emptyMap())
    val profiles: StateFlow<Map<String, GameVoiceProfile>> = mutableProfiles

    private val refreshLock = Mutex()
    private val loadLock = Any()
    private val loadedGames = HashSet<String>()

    /**
     * Loads the stored profile of [gameId], once per game.
     */
    fun loadStored(gameId: String) {
        synchronized(loadLock) {
            // The id is recorded before storage is read, so a game with nothing stored is never
            // read again.
            if (!loadedGames.add(gameId)) return
            val stored = storage.load(gameId) ?: return
            // A fresh fetch may have landed while the store was being read.
            mutableProfiles.update { current ->
                if (current.containsKey(gameId)) current else current + (gameId to stored)
            }
        }
    }

    /** Check [gameId] against its source. Fetch failures are logged rather than thrown. */
    suspend fun refresh(gameId: String) {
        refreshLock.withLock {
            loadStored(gameId)
            // Null when the game has no profile yet; the source gets it as the version to compare
            // against.
            val current = mutableProfiles.value[gameId]?.version

            val outcome = try {
                source.fetch(gameId, current)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not mistaken for a fetch failure below.
                throw cancelled
            } catch (failure: Exception) {
                VoiceProfileFetch.Unavailable(failure.message ?: failure.javaClass.simpleName)
            }

            when (outcome) {
                VoiceProfileFetch.Unchanged -> Unit
                is VoiceProfileFetch.Unavailable ->
                    log("The voice profile of $gameId was not downloaded: ${outcome.reason}")
                is VoiceProfileFetch.Fresh -> {
                    if (!storage.save(outcome.profile)) {
                        log("The voice profile of $gameId was not saved on the phone")
                    }
                    // Applied even when saving failed, and unlike loadStored it overwrites any
                    // existing entry.
                    mutableProfiles.update { it + (gameId to outcome.profile) }
                }
            }
        }
    }

    // Its source always answers Unavailable and its log does nothing, so refresh leaves the map
    // empty.
    companion object {
        /** Profiles off: nothing is fetched or stored. */
        val none = GameVoiceProfiles(
            source = VoiceProfileSource { _, _ -> VoiceProfileFetch.Unavailable("voice profiles are off") },
            storage = object : VoiceProfileStorage {
                override fun load(gameId: String): GameVoiceProfile? = null
                override fun save(profile: GameVoiceProfile): Boolean = false
            },
        )
    }
}
