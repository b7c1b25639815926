package dev.telsalio.core

/** One line of recognised text. */
data class RecognizedLine(
    val text: String,
    val confidence: Double,
    /** Pixel box of the line. */
    val box: PixelRect,
    /** Height of the line in pixels. */
    val lineHeight: Double,
    /** Estimated skew of the line, in degrees. */
    val skewDegrees: Double,
    val luminance: Double,
    /** Colour of the speaker name's label, if any. */
    val labelColor: TextColor? = null,
    /** The text's own colour, or `null` when none is known. */
    val textColor: TextColor? = null,
) {
    /**
     * The centre comes from the pixel box alone; lineHeight plays no part.
     */
    val centerX: Double get() = box.left + box.width / 2.0
    /**
     * For example, top 100 and height 30 give a centre of 115.0.
     */
    val centerY: Double get() = box.top + box.height / 2.0
}
