package dev.telsalio.core

/** Speaking rate for one role and the number of samples it was estimated from. */
data class SpeakerPace(val charactersPerSecond: Double, val sampleCount: Int)
