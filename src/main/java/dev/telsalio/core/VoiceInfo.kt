package dev.telsalio.core

/** A voice on offer for the character picker. */
data class VoiceInfo(
    val id: String,
    val name: String,
    val language: String,
    val gender: Gender,
)
