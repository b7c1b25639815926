package dev.telsalio.core

/**
 * The player's saved settings. [volume] is 0.0…1.0, [rateMultiplier] 1.0 is neutral speed, and
 * [voiceSecondsPerCharacter] keeps each voice's measured pace by voice id.
 */
data class AppSettings(
    val volume: Double = 1.0,
    val rateMultiplier: Double = 1.0,
    val narratorEnabled: Boolean = true,
    val smartTempoEnabled: Boolean = true,
    val geminiEnabled: Boolean = true,
    val voiceSecondsPerCharacter: Map<String, Double> = emptyMap(),
)
