package dev.telsalio.core

import java.util.Locale

/**
 * Detection quality for one row.
 *
 * The kept-or-dropped decision and the notes are derived from these fields in one place, so they
 * cannot disagree. A kept row can still carry a [centre] note, because
 * [CentreFate.KnownSpeakerOffCentre] and [CentreFate.CutByZoneEdge] keep the row.
 */
data class RowVerdict(
    val centre: CentreFate,
    val offset: Double,
    val allowedOffset: Double,
    val confidence: Double,
    val minimumConfidence: Double,
    val letterCount: Int,
    val minimumLetters: Int,
    val isLowConfidence: Boolean,
    val hasTooFewLetters: Boolean,
) {
    /**
     * Only OffCentre drops a row on position; the other centre fates keep it and at most add a
     * note.
     */
    val isKept: Boolean get() =
        centre != CentreFate.OffCentre && !isLowConfidence && !hasTooFewLetters

    /** Why the row was dropped, or any detail worth flagging. Empty for a plain kept row. */
    val notes: List<String> get() {
        if (isKept) {
            return when (centre) {
                CentreFate.KnownSpeakerOffCentre ->
                    listOf("known speaker, off centre by ${offset.format()} px")
                CentreFate.CutByZoneEdge -> listOf("cut by the zone edge")
                else -> emptyList()
            }
        }
        // A dropped row lists every failing check, so a row both off centre and short on letters
        // gets two notes.
        return buildList {
            if (centre == CentreFate.OffCentre) {
                add("off centre by ${offset.format()} px, allowed ${allowedOffset.format()}")
            }
            if (isLowConfidence) add("low confidence ${confidence.format()}, needs ${minimumConfidence.format()}")
            if (hasTooFewLetters) add("only $letterCount letters, needs $minimumLetters")
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the device locale, so 3.14159 gives
     * "3.14".
     */
    private fun Double.format() = "%.2f".format(Locale.ROOT, this)
}
