package dev.telsalio.core

/**
 * One character inside a [GameProfile], with their gender and voice settings.
 * [pace] is optional and null when unset.
 */
data class GameCharacter(
    val id: String,
    val name: String,
    val gender: Gender,
    val genderSource: GenderSource,
    val voice: VoiceChoice,
    val variantIndex: Int,
    val pitchSemitones: Double,
    val rate: Double,
    val isManual: Boolean,
    val isMain: Boolean,
    val pace: SpeakerPace? = null
)
