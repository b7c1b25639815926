/*
 * Holds one recognized text line with its box, confidence and thumbnail. Centers are derived from
 * the box, and looksLikeCue reparses the text with default settings on every read.
 */
package dev.telsalio.core

class CollectedLine(
    val id: Int,
    val text: String,
    val confidence: Double,
    val box: PixelRect,
    val lineHeight: Double,
    val framesSeen: Int,
    val thumbnail: PixelImage,
) {
    val centerX: Double
        get() = box.left + box.width / 2.0

    val centerY: Double
        get() = box.top + box.height / 2.0

    val looksLikeCue: Boolean
        get() = CueParser.parse(text).speaker != null
}
