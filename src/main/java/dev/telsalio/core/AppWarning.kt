/*
 * Enumerates the problems that can stop speech output from working properly.
 */
package dev.telsalio.core

/** A problem that keeps the speech output from working as it should. */
enum class AppWarning {
    SignedOut,
    NoSubscription,
    TrialOver,
    ServerUnreachable,
    ServiceUnavailable,
    SoundUnavailable,
}
