package dev.telsalio.core

/**
 * One recognized subtitle row. rawText takes text's value only at construction; copy with a new
 * text keeps the old rawText.
 */
data class SubtitleRow(
    val speaker: String?,
    val text: String,
    val centerY: Double,
    val height: Double,
    val confidence: Double,
    val luminance: Double,
    // The text as it was read, before any cleanup. Defaults to `text`.
    val rawText: String = text,
    val labelColor: TextColor? = null,
    val textColor: TextColor? = null,
    // How the speaker label was established. Null when no label was found.
    val speakerRule: SpeakerRule? = null,
    // How many lines of text this row was read from.
    val rowCount: Int = 1,
    // Signed horizontal offset of this row's center from its box's horizontal
    // midpoint. 0 when not known.
    val centerOffset: Double = 0.0,
)
