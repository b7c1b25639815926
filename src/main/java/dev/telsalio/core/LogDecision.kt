/*
 * Lists what can happen to one subtitle line: it is spoken, it is stopped, or it is skipped, and
 * each skipped value names the reason.
 */
package dev.telsalio.core

/** What the engine decided about one subtitle line. */
enum class LogDecision {
    Spoken,
    SkippedQueueFull,
    SkippedStale,
    SkippedLowConfidence,
    SkippedNarratorOff,
    SkippedWrongScript,
    SkippedSpeechUnavailable,
    SkippedRecognizerError,
    SkippedDuplicate,
    SkippedGeminiNoAnswer,
    SkippedRateLimited,
    SkippedDailyLimit,
    SkippedMonthlyLimit,
    SkippedServiceUnavailable,
    SkippedServerUnreachable,
    Stopped,
}
