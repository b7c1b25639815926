package dev.telsalio.core

/**
 * Where dialogue sits in the frame: the saved line height, the [alignment] of the text, the
 * region width and, when known, the [centerX] of the text in frame pixels. A [lineHeightPixels]
 * of zero or less means no line height is saved and every line is dropped.
 */
data class LayoutContext(
    val lineHeightPixels: Double,
    val alignment: SubtitleAlignment,
    val regionWidth: Int,
    val centerX: Double? = null,
)
