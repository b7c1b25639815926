package dev.telsalio.core

/** One row of the character list. */
data class CharacterRow(
    val id: String,
    val name: String,
    val gender: Gender,
    /** Provenance of [gender]. */
    val genderSource: GenderSource,
    val voice: VoiceChoice,
    val resolved: ResolvedVoice,
    val isManual: Boolean,
    val isMain: Boolean,
    val learnedTempo: Double?,
    val isVoiceFromGameProfile: Boolean = false,
)
