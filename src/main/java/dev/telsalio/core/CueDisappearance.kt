/*
 * Records a cue's speaker, text, and first and last seen times.
 */
package dev.telsalio.core

data class CueDisappearance(
    val speaker: String?,
    val text: String,
    val firstSeenTime: Double,
    val lastSeenTime: Double,
)
