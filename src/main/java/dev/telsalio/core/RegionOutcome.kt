package dev.telsalio.core

/**
 * This interface is sealed, so a when over an outcome must handle both cases.
 */
sealed interface RegionOutcome {
    data class Derived(
        val region: SubtitleRegion,
        /** true when the smallest selected line is below the small-text threshold. */
        val isTextSmall: Boolean,
    ) : RegionOutcome

    /** The selected lines sit at greatly different heights; [lowerGroup] is
     *  the lowest group. */
    data class GroupsFarApart(val lowerGroup: List<CollectedLine>) : RegionOutcome
}
