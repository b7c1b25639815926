package dev.telsalio.core

/** Measurements of a vetted region — enough to locate a problem in the field.
 *
 *  `unsureLines` is the count of lines vetting flagged; `driftLines` is the count of lines whose
 *  height strayed from the median line height. */
public data class FrameHealth(
    val cutLeft: Boolean,
    val cutRight: Boolean,
    val cutTop: Boolean,
    val cutBottom: Boolean,
    val tooSmall: Boolean,
    val unsure: Boolean,
    val sizeDrift: Boolean,
    val hasRows: Boolean,
    val lineCount: Int,
    val leftmost: Int,
    val rightmost: Int,
    val topmost: Int,
    val bottommost: Int,
    val regionWidth: Int,
    val imageHeight: Int,
    val medianLineHeight: Double,
    val unsureLines: Int,
    val driftLines: Int,
)
