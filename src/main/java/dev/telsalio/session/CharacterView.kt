package dev.telsalio.session

import dev.telsalio.core.Gender

/**
 * Display data for one character; isVoiceFromGameProfile is false unless set.
 */
data class CharacterView(
    val id: String,
    val name: String,
    val gender: Gender,
    val voiceName: String,
    val isMain: Boolean,
    val isPreviewing: Boolean,
    /** The voice comes from a game profile. */
    val isVoiceFromGameProfile: Boolean = false,
)
