package dev.telsalio.core

/**
 * One captured frame as the OCR saw it: the rows that survived, and the lines that were read but
 * dropped.
 */
public data class FrameReading(
    val rows: List<SubtitleRow>,
    val dropped: List<String> = emptyList(),
)
