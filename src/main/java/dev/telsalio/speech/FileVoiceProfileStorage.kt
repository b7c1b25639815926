/*
 * Keeps voice profiles as JSON files and turns every failure into a null or false result, logging
 * only real trouble. load and save both check the game id before they build a path. The text goes
 * through VoiceProfileJson in both directions, so a saved file reads back as the same profile.
 */
package dev.telsalio.speech

import dev.telsalio.core.GameVoiceProfile
import dev.telsalio.core.VoiceProfileStorage
import java.io.File
import java.io.IOException

/** Keeps each game's voice profile as `<gameId>.json` in [directory]. */
class FileVoiceProfileStorage(
    private val directory: File,
    private val logger: (String) -> Unit = {},
) : VoiceProfileStorage {

    override fun load(gameId: String): GameVoiceProfile? {
        // An id that fails the check never becomes a file name, so load touches no file for it.
        if (!isValidGameId(gameId)) return null
        val file = File(directory, "$gameId.json")
        // A missing file is the ordinary first-run case: null, with nothing logged.
        if (!file.exists()) return null
        val text = try {
            file.readText()
        } catch (error: IOException) {
            logger("The voice profile of $gameId could not be read: ${error.message}")
            return null
        }
        // decode also returns null when the stored gameId differs from the requested one, so a
        // renamed file reads as unreadable.
        val profile = VoiceProfileJson.decode(text, gameId)
        if (profile == null) logger("The stored voice profile of $gameId is unreadable")
        return profile
    }

    override fun save(profile: GameVoiceProfile): Boolean {
        if (!isValidGameId(profile.gameId)) return false
        return try {
            // The result of mkdirs is not checked; a missing directory shows up as an IOException
            // from writeText.
            directory.mkdirs()
            File(directory, "${profile.gameId}.json").writeText(VoiceProfileJson.encode(profile))
            true
        } catch (error: IOException) {
            logger("The voice profile of ${profile.gameId} could not be saved: ${error.message}")
            // Returns false, so the caller learns that nothing was written.
            false
        }
    }
}
