package dev.telsalio.session

import dev.telsalio.core.ReadingHint

/** A change of a reading hint's visibility, with the frame counts behind it. */
data class HintChange(
    val hint: ReadingHint,
    val isShown: Boolean,
    val flaggedFrames: Int,
    val windowFrames: Int,
)
