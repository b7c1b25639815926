package dev.telsalio.session

import dev.telsalio.core.LogDecision

/** One row in the session journal. */
data class JournalEntry(
    val id: Int,
    val speakerName: String?,
    val text: String,
    val decision: LogDecision,
)
