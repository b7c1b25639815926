/*
 * Decides which of two racing threads wins one attempt: audio arriving or the deadline passing.
 * Every access is synchronized, so the first of markAudio and expire decides the outcome.
 */
package dev.telsalio.speech

/**
 * Tells whether the first audio of one attempt arrived before its deadline.
 *
 * The reader marks audio; the watchdog expires the watch when the deadline passes.
 */
internal class FirstAudioWatch {
    private var hasAudio = false
    private var expired = false

    @Synchronized
    fun markAudio() {
        hasAudio = true
    }

    /** Marks the deadline as missed and returns true, or returns false when audio already came. */
    @Synchronized
    fun expire(): Boolean {
        // Audio that came first keeps expired false for good, so timedOut stays false.
        if (hasAudio) return false
        expired = true
        return true
    }

    /** Whether the deadline passed before any audio. */
    @Synchronized
    fun timedOut(): Boolean = expired
}
