package dev.telsalio.core

/** One line's voice, resolved and planned. */
data class PlannedVoice(
    val voice: ResolvedVoice,
    val baseStyle: String?,
    /** Whether the voice was planned from the game's profile. */
    val isFromGameProfile: Boolean,
)
