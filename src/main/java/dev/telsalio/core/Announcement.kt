/*
 * Lists the spoken problem announcements with their clip keys and whether each ends the run, and
 * maps every speech failure onto one of them.
 */
package dev.telsalio.core

/**
 * A problem spoken to the player. [key] names its clip; a [isFinal] announcement tells that the
 * run has ended, so it is spoken once, after the run stops.
 */
enum class Announcement(val key: String, val isFinal: Boolean) {
    RateLimited("rate_limited", false),
    DailyLimit("daily_limit", false),
    /**
     * Only the monthly limit, no subscription, trial over and signed out are final. Rate and daily
     * limits and the server problems are not.
     */
    MonthlyLimit("monthly_limit", true),
    NoSubscription("no_subscription", true),
    TrialOver("trial_over", true),
    ServerUnreachable("server_unreachable", false),
    ServiceUnavailable("service_unavailable", false),
    SignedOut("signed_out", true),
    ;

    companion object {
        /** The announcement that summarizes [failure]. */
        fun forFailure(failure: SpeechFailure): Announcement = when (failure) {
            SpeechFailure.SignedOut -> SignedOut
            SpeechFailure.TrialOver -> TrialOver
            SpeechFailure.NoSubscription -> NoSubscription
            SpeechFailure.DailyLimitReached -> DailyLimit
            SpeechFailure.MonthlyLimitReached -> MonthlyLimit
            SpeechFailure.RateLimited -> RateLimited
            SpeechFailure.ServiceUnavailable, SpeechFailure.LanguageUnavailable -> ServiceUnavailable
            // Unavailable and GeminiFailed are matched with is, so any instance of either maps to
            // ServerUnreachable.
            SpeechFailure.ServerUnreachable, is SpeechFailure.Unavailable, is SpeechFailure.GeminiFailed ->
                ServerUnreachable
        }
    }
}
