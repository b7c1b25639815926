/*
 * Defines a closed set of synthesis failures, each a separate subclass with a fixed English
 * message. Because the base class is sealed, a `when` over SpeechSynthesisError can cover every
 * case without an else branch.
 */
package dev.telsalio.core

sealed class SpeechSynthesisError(message: String) : Exception(message) {
    class NoSubscription : SpeechSynthesisError("The account has no subscription")
    class TrialOver : SpeechSynthesisError("The free trial is over")
    class DailyLimitReached : SpeechSynthesisError("The daily limit is used up")
    class MonthlyLimitReached : SpeechSynthesisError("The monthly limit is used up")
    class RateLimited : SpeechSynthesisError("Too many requests")
    class ServiceUnavailable : SpeechSynthesisError("The service is not available")
    class Timeout : SpeechSynthesisError("No audio within the time limit")
    class SignedOut : SpeechSynthesisError("The user is not signed in")
    class LanguageUnavailable : SpeechSynthesisError("The server does not offer this language")
    class EmptyResponse : SpeechSynthesisError("The service sent no audio")
    /**
     * Transport is the only case whose message comes from the caller rather than being fixed.
     */
    class Transport(message: String) : SpeechSynthesisError(message)
}
