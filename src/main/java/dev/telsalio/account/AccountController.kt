package dev.telsalio.account

import kotlinx.coroutines.flow.StateFlow

/** Everything the UI needs: the account state plus the actions it can request. */
interface AccountController {
    /**
     * A StateFlow always holds a value, so the UI gets the current state as soon as it subscribes.
     */
    val state: StateFlow<AccountState>

    /** Forget the device's token and reset to the sign-in screen. */
    fun signOut()

    /** A one-shot problem ready to show. */
    val problem: StateFlow<AccountProblem?>

    /** The diagnostic was shown — it must not pop up again. */
    fun dismissProblem()

    /** Repeat the last failed step. */
    fun retry()

}
