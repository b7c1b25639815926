package dev.telsalio.session

import dev.telsalio.core.ReadingHint

/** Hints currently shown, plus the hints that just appeared or disappeared. */
internal data class HintUpdate(
    val hints: List<ReadingHint>,
    val changes: List<HintChange>,
)
