package dev.telsalio.account

/** Everything the account card can show, one state at a time. */
sealed interface AccountState {
    /** App just started; the first answer is in flight. */
    data object Loading : AccountState

    /** No account on this device yet — the sign-in screen. */
    data object SignedOut : AccountState

    /** Google sign-in is completing. */
    data object SigningIn : AccountState

    /** Signed in with an active subscription — the dashboard. */
    data class Subscribed(
        val email: String,
        val usage: DayUsage?,
        val activeUntilMillis: Long? = null,
        val tariff: SubscribedTariff? = null,
        val trial: SubscribedTrial? = null,
        val monthResetsAtMillis: Long? = null,
    ) : AccountState

    /** Signed in, subscription lapsed. */
    data class NoSubscription(val email: String) : AccountState

    /** Signed in, but the service was unreachable. */
    data class Offline(val email: String?) : AccountState
}
