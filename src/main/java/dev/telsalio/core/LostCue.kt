/*
 * Immutable summary of a cue with its speaker, text, sighting count, confidence, and first and
 * last seen times.
 */
package dev.telsalio.core

data class LostCue(
    val speaker: String?,
    val text: String,
    val sightings: Int,
    val confidence: Double,
    val firstSeenTime: Double,
    val lastSeenTime: Double,
)
