/*
 * Either automatic voice selection or a fixed voice given by id.
 */
package dev.telsalio.core

sealed interface VoiceChoice {
    data object Auto : VoiceChoice
    data class Fixed(val voiceId: String) : VoiceChoice
}
