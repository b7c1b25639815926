package dev.telsalio.core

/**
 * Where a speaker's portrait center came from.
 */
sealed interface CenterSource {
    /**
     * Sealed, so a when over it covers all three cases without an else branch.
     */
    data object Saved : CenterSource

    data class Learnt(val rows: Int) : CenterSource

    data object None : CenterSource
}
