package dev.telsalio.core

/**
 * A user's manual overrides for one character. A null field means no override.
 */
data class CharacterEdit(
    val gender: Gender? = null,
    val voice: VoiceChoice? = null,
    val pitchSemitones: Double? = null,
    val rate: Double? = null,
    val isMain: Boolean? = null,
)
