package dev.telsalio.account

/** A client-side condition the UI turns into a diagnostic popup. */
enum class AccountProblem {
    /** Signing in did not succeed. */
    SignInFailed,

    /** The device has no signed-in Google account. */
    NoGoogleAccount,

    /** The subscription service did not answer. */
    ServerUnavailable,
}
