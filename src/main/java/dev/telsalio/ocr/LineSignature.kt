package dev.telsalio.ocr

import dev.telsalio.core.PixelRect

/**
 * The identity of one rectified line: where the line lies and what ink it carries there.
 *
 * @property box The line's bounding box on screen, snapped to a four-pixel grid.
 * @property inkHash A hash of a coarse ink-state grid of the rectified crop.
 */
data class LineSignature(
    val box: PixelRect,
    val inkHash: Long,
) {
    override fun toString(): String = "LineSignature(box=" + box + ", inkHash=" + inkHash + ")"
}
