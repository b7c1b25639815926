/*
 * Lists the reasons a speech request can fail, as carried by SpeechEvent.Failed; every case is a
 * singleton object except Unavailable and GeminiFailed, which carry a message string.
 */
package dev.telsalio.core

/** Why a speech request failed. */
sealed interface SpeechFailure {
    /**
     * Because the interface is sealed, a when over these cases can be exhaustive without an else
     * branch.
     */
    data object SignedOut : SpeechFailure

    data object TrialOver : SpeechFailure

    data object NoSubscription : SpeechFailure

    data object DailyLimitReached : SpeechFailure

    data object MonthlyLimitReached : SpeechFailure

    data object RateLimited : SpeechFailure

    data object ServiceUnavailable : SpeechFailure

    data object LanguageUnavailable : SpeechFailure

    data class Unavailable(val message: String) : SpeechFailure

    data class GeminiFailed(val message: String) : SpeechFailure

    data object ServerUnreachable : SpeechFailure
}
