package dev.telsalio.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The account's single owner. Holds the signed-in account as a [StateFlow] and settles it at
 * start with a call to the server. The session itself lives in [SessionManager]; this class
 * spends it, and owns what the UI shows about it.
 *
 * [state] and [problem] are backed by thread-safe [MutableStateFlow]s; the single-flight check
 * lock keeps two checks from overlapping.
 */
class DefaultAccountController(
    private val sessions: SessionManager,
    private val api: ServerApi,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) : AccountController, AccountSignIn {

    private val mutableState = MutableStateFlow<AccountState>(AccountState.Loading)
    override val state: StateFlow<AccountState> = mutableState

    private val mutableProblem = MutableStateFlow<AccountProblem?>(null)
    override val problem: StateFlow<AccountProblem?> = mutableProblem

    /** One check at a time. The ordinary settle must not overlap the one a retry starts. */
    private val checkLock = Mutex()

    init {
        // State starts as Loading, so the first check shows it from the start.
        scope.launch { check(animate = true) }

        // The session is the source of truth for "signed in": drop a stale signed-in state the
        // moment the session is gone, whatever cleared it (a rejection below, or anything else).
        scope.launch {
            sessions.session.collect { session ->
                if (session == null) {
                    // Only the signed-in states fall back to SignedOut. Loading, SigningIn and
                    // SignedOut are left as they are, so an in-flight sign-in is not interrupted.
                    mutableState.update { if (it.isSignedInState()) AccountState.SignedOut else it }
                }
            }
        }
    }

    override fun retry() {
        // Loading is shown only when retrying from Offline. Any other state stays on screen while
        // the check runs.
        val animate = mutableState.value is AccountState.Offline
        scope.launch { check(animate) }
    }

    override fun signOut() {
        // Wipe the session first and update the UI, so local sign-out never waits on the network.
        // Only then tell the server, best-effort: a failure there is only logged and does not
        // change the signed-out state.
        val previous = sessions.session.value
        // previous was read first because it still holds the refresh token that the logout call
        // below needs.
        sessions.clear()
        mutableProblem.value = null
        mutableState.value = AccountState.SignedOut

        if (previous != null) {
            scope.launch {
                val logout = api.logout(previous.refreshToken)
                if (logout !is ApiResult.Success) {
                    log("The server was not told about the sign-out")
                }
            }
        }
    }

    override fun dismissProblem() {
        mutableProblem.value = null
    }

    override fun onSignInStarted() {
        // Clear a stale problem now: it must not survive the attempt it referred to.
        mutableProblem.value = null
        // SigningIn makes a concurrent check that finds no session leave the state alone.
        mutableState.value = AccountState.SigningIn
    }

    override fun onSignInCancelled() {
        // A cancel leaves any earlier problem in place. Only onSignInStarted and dismissProblem
        // clear it.
        mutableState.value = AccountState.SignedOut
    }

    override fun onSignInProblem(problem: AccountProblem) {
        mutableProblem.value = problem
        mutableState.value = AccountState.SignedOut
    }

    override suspend fun onGoogleToken(idToken: String, nonce: String) {
        when (val sign = api.signIn(idToken = idToken, nonce = nonce)) {
            is ApiResult.Success -> {
                val data = sign.value
                // The expiry is absolute wall-clock time. An expiresInSeconds of 3600 at clock() =
                // 1_000_000 stores 4_600_000.
                sessions.store(
                    StoredSession(
                        accessToken = data.tokens.accessToken,
                        refreshToken = data.tokens.refreshToken,
                        accessExpiresAtMillis = clock() +
                            data.tokens.expiresInSeconds * MILLISECONDS_PER_SECOND,
                        email = data.email,
                    ),
                )

                if (data.subscription.active) {
                    mutableState.value = AccountState.Subscribed(
                        email = data.email,
                        usage = null,
                        activeUntilMillis = parseInstantMillis(data.subscription.activeUntil),
                    )
                    // The Subscribed state above carries no usage yet. This quiet check fills it
                    // in without flashing Loading, but it is skipped if another check holds the
                    // lock.
                    scope.launch { check(animate = false) }
                } else {
                    mutableState.value = AccountState.NoSubscription(data.email)
                }
            }

            // A definite refusal stays a sign-in problem, never token loss. Any other refusal
            // keeps the user signed out and retryable, not blocked.
            is ApiResult.Rejected -> onSignInProblem(
                if (sign.status == HTTP_UNAUTHORIZED || sign.status == HTTP_FORBIDDEN) {
                    AccountProblem.SignInFailed
                } else {
                    AccountProblem.ServerUnavailable
                },
            )

            ApiResult.Unreachable -> onSignInProblem(AccountProblem.ServerUnavailable)
        }
    }

    /**
     * Re-derive the account from the session, then settle it with a call to the server.
     *
     * [animate] decides whether to show [AccountState.Loading]. It is false for the background
     * refresh a sign-in starts, which leaves the current state on screen while it goes.
     */
    private suspend fun check(animate: Boolean) {
        // tryLock never waits: if a check is already running, this call returns at once and does
        // nothing. A retry during a running check is therefore dropped, not queued.
        if (!checkLock.tryLock()) return
        try {
            val current = sessions.load()
            if (current == null) {
                // Keep an in-flight sign-in intact: the check may race it, started at app launch.
                if (mutableState.value !is AccountState.SigningIn) {
                    mutableState.value = AccountState.SignedOut
                }
                return
            }

            if (animate) mutableState.value = AccountState.Loading
            askServer(current.email)
        } finally {
            checkLock.unlock()
        }
    }

    private suspend fun askServer(email: String) {
        val sessionToken = sessions.accessToken(forceRefresh = false)
        if (sessionToken == null) {
            // No usable token means signed out. The stored session and any problem are left
            // untouched.
            signedOut()
            return
        }

        // The one permitted retry: on a 401, force a token refresh and ask again with the new
        // token. If that also fails, the 401 falls through to a sign-out below.
        var reply = api.me(sessionToken)
        // At most one forced refresh per check. A second 401 is not retried here.
        if (reply is ApiResult.Rejected && reply.status == HTTP_UNAUTHORIZED) {
            val refreshed = sessions.accessToken(forceRefresh = true)
            if (refreshed == null) {
                signedOut()
                return
            }
            reply = api.me(refreshed)
        }

        when (reply) {
            is ApiResult.Success -> showAccount(reply.value)

            // Only a 401 or 403 clears the session. Any other refusal leaves the account signed
            // in and retryable as offline.
            is ApiResult.Rejected -> if (reply.status == HTTP_UNAUTHORIZED || reply.status == HTTP_FORBIDDEN) {
                // Clearing the session also makes the session collector drop a signed-in state.
                // signedOut() sets SignedOut directly, whatever the state was.
                sessions.clear()
                mutableProblem.value = AccountProblem.SignInFailed
                signedOut()
            } else {
                // Offline keeps the email, so the screen can still show who is signed in while the
                // server refuses.
                mutableState.value = AccountState.Offline(email)
            }

            // The server did not answer, so the account is shown as offline.
            ApiResult.Unreachable -> mutableState.value = AccountState.Offline(email)
        }
    }

    private fun showAccount(me: MeReply) {
        // Remaining counts are limit minus used, clamped to 0..Int.MAX_VALUE. For example, a limit
        // of 100 with 130 used shows 0, and a limit of 3_000_000_000 shows Int.MAX_VALUE.
        val usage = DayUsage(
            requestsLeft = (me.usage.requestsLimit - me.usage.requestsUsed)
                .coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            charactersLeft = (me.usage.charactersLimit - me.usage.charactersUsed)
                .coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            requestsLimit = me.usage.requestsLimit
                .coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            charactersLimit = me.usage.charactersLimit
                .coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
        )

        // Active access is the paid subscription or a running trial. Without either, show the
        // account as having no subscription.
        if (!me.subscription.active && !(me.trial?.active ?: false)) {
            // This is reached when neither the subscription nor the trial is active. A missing
            // trial counts as inactive.
            mutableState.value = AccountState.NoSubscription(email = me.email)
            return
        }

        mutableState.value = AccountState.Subscribed(
            email = me.email,
            usage = usage,
            activeUntilMillis = parseInstantMillis(me.subscription.activeUntil),
            tariff = subscribedTariff(me),
            trial = runningTrial(me),
            monthResetsAtMillis = parseInstantMillis(me.monthResetsAt),
        )
    }

    /**
     * The running free trial for the Profile screen: remaining minutes (never negative) and the
     * moment it expires, taken from `expiresAt`. Null when there is no trial or it is not active.
     */
    private fun runningTrial(me: MeReply): SubscribedTrial? {
        val trial = me.trial ?: return null
        if (!trial.active) return null
        return SubscribedTrial(
            remainingMinutes = (trial.remainingMinutes ?: 0).coerceAtLeast(0),
            expiresAtMillis = parseInstantMillis(trial.expiresAt),
        )
    }

    /**
     * The tariff as the Profile screen shows it. `null` unless the server sent a tariff object.
     * The hours figure is derived from `monthUsedPercent`, and is left out while that is missing.
     */
    private fun subscribedTariff(me: MeReply): SubscribedTariff? {
        val tariff = me.tariff ?: return null

        // An uncapped tariff never gets an hours figure, even when monthUsedPercent is present.
        if (tariff.uncapped) {
            return SubscribedTariff(name = tariff.name, hoursLeft = null, uncapped = true)
        }

        // With no monthUsedPercent, hoursLeft stays null rather than defaulting to a number.
        val left = me.monthUsedPercent?.let { percent ->
            hoursLeft(monthlyHours = tariff.monthlyHours, usedPercent = percent)
        }
        return SubscribedTariff(name = tariff.name, hoursLeft = left)
    }

    private fun signedOut() {
        mutableState.value = AccountState.SignedOut
    }

    private fun AccountState.isSignedInState(): Boolean =
        this is AccountState.Subscribed ||
            this is AccountState.NoSubscription ||
            this is AccountState.Offline

    private companion object {
        const val MILLISECONDS_PER_SECOND = 1_000L

        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
    }
}
