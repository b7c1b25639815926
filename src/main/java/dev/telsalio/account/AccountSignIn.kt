package dev.telsalio.account

/** The sign-in inputs the platform layer feeds the controller. */
interface AccountSignIn {
    /** The user started a sign-in attempt. */
    fun onSignInStarted()

    /** The user cancelled the sign-in attempt. */
    fun onSignInCancelled()

    /** A step failed; leaves the loading state. */
    fun onSignInProblem(problem: AccountProblem)

    /** The Google credential; the server verifies it and opens a session. */
    suspend fun onGoogleToken(
        idToken: String,
        nonce: String,
    )
}
