/*
 * Converts voice profiles between JSON text and GameVoiceProfile for both the server reply and the
 * stored file. unchangedVersion is tried on a server answer to spot the short "you already have
 * it" form. decode reads a full profile, and encode writes the same shape, so a stored file
 * decodes again. All three share one lenient Json instance. Any parse failure becomes null, never
 * an exception.
 */
package dev.telsalio.speech

import dev.telsalio.core.GameVoiceProfile
import dev.telsalio.core.ProfileCharacter
import dev.telsalio.core.ProfileVoice
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The JSON form of a game's voice profile, as the server sends it and the phone stores it.
 *
 * `{"gameId", "version", "narrator": {"voiceId", "style"}, "characters": [{"name", "aliases", "voice"}]}`;
 * the server answers `{"gameId", "version", "unchanged": true}` when the caller holds that version.
 */
internal object VoiceProfileJson {

    /** The version of an unchanged answer for [gameId], or null when [text] is anything else. */
    fun unchangedVersion(text: String, gameId: String): String? {
        // A full profile also parses here, because it has gameId and version and unchanged
        // defaults to false; the check below then returns null.
        val answer = try {
            json.decodeFromString<UnchangedBody>(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // For {"gameId":"g","version":"3","unchanged":true}, gameId "g" gives "3", while gameId
        // "h" or unchanged false gives null.
        return answer.version.takeIf { answer.unchanged && answer.gameId == gameId }
    }

    /** The profile in [text] if it is a readable profile of [gameId], else null. */
    fun decode(text: String, gameId: String): GameVoiceProfile? {
        // SerializationException is an IllegalArgumentException.
        val body = try {
            json.decodeFromString<ProfileBody>(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // A well-formed profile of another game is refused, so it is never filed under the wrong
        // id.
        if (body.gameId != gameId) return null
        return GameVoiceProfile(
            gameId = body.gameId,
            version = body.version,
            narrator = body.narrator?.toVoice(),
            characters = body.characters.map { ProfileCharacter(it.name, it.aliases, it.voice.toVoice()) },
        )
    }

    /**
     * With the Json defaults, fields holding their default values (a null style, empty aliases)
     * are left out; decode restores them from the same defaults.
     */
    fun encode(profile: GameVoiceProfile): String = json.encodeToString(
        ProfileBody(
            gameId = profile.gameId,
            version = profile.version,
            narrator = profile.narrator?.let { VoiceBody(it.voiceId, it.style) },
            characters = profile.characters.map {
                CharacterBody(it.name, it.aliases, VoiceBody(it.voice.voiceId, it.voice.style))
            },
        ),
    )

    private fun VoiceBody.toVoice() = ProfileVoice(voiceId, style)

    /**
     * unchanged defaults to false, so a body without the flag never counts as unchanged.
     */
    @Serializable
    private class UnchangedBody(val gameId: String, val version: String, val unchanged: Boolean = false)

    @Serializable
    private class ProfileBody(
        val gameId: String,
        val version: String,
        val narrator: VoiceBody? = null,
        val characters: List<CharacterBody> = emptyList(),
    )

    /**
     * voice has no default, so a character without one makes the whole profile fail to decode.
     */
    @Serializable
    private class CharacterBody(val name: String, val aliases: List<String> = emptyList(), val voice: VoiceBody)

    @Serializable
    private class VoiceBody(val voiceId: String, val style: String? = null)

    /**
     * Unknown keys are skipped, but a missing required field such as gameId or version still
     * fails, and the caller gets null.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
