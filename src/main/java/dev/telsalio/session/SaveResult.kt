/*
 * Results of disk-writing changes: either Saved, or Failed with a reason for the user.
 */
package dev.telsalio.session

/** The outcome of a change that is written to disk. */
sealed interface SaveResult {
    /**
     * Carries no data, so every success compares equal to every other.
     */
    data object Saved : SaveResult

    /** Nothing was written; [message] says why. */
    data class Failed(val message: String) : SaveResult
}
