package dev.telsalio.session

import dev.telsalio.core.GameCharacter
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SubtitleRegion

/** A persisted profile: its subtitle region plus the setup kept in it. */
data class StoredProfile(
    val id: String,
    val name: String,
    val region: SubtitleRegion?,
    val characters: List<GameCharacter> = emptyList(),
    val recognition: RecognitionSettings = RecognitionSettings.gta6,
    /** Whether the profile is seeded by the app rather than created by the user. */
    val isBuiltIn: Boolean = false,
    /** The bundled game this profile belongs to, or null when it has none. */
    val gameId: String? = null,
)
