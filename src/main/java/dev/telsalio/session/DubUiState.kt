/*
 * Snapshot of the state the dub screen shows; the last four fields default to no region, no run,
 * no hints and Russian, so callers may leave them out.
 */
package dev.telsalio.session

import dev.telsalio.core.ReadingHint
import dev.telsalio.core.ViewRect
import dev.telsalio.core.VoiceLanguage

data class DubUiState(
    val status: DubStatus,
    val currentCue: CueView?,
    val journal: List<JournalEntry>,
    val lastLatencyMilliseconds: Int?,
    val canStart: Boolean,
    val needsRecalibration: Boolean,
    val notices: Set<DubNotice>,
    val regionViewRect: ViewRect? = null,
    val isRunGoing: Boolean = false,
    val hints: List<ReadingHint> = emptyList(),
    val language: VoiceLanguage = VoiceLanguage.russian,
)
