package dev.telsalio.core

/**
 * ProfileVoicePlan ignores this voice when voiceId is missing from the catalog.
 */
data class ProfileVoice(
    /** Cloud voice id, looked up in [CloudVoiceCatalog]. */
    val voiceId: String,
    /** Optional speaking style used with this voice. */
    val style: String?,
)
