package dev.telsalio.core

/** A resolved voice with its gender, pitch and rate. */
data class ResolvedVoice(
    val voiceId: String,
    val voiceName: String,
    val gender: Gender,
    val pitchSemitones: Double,
    val rate: Double,
)
