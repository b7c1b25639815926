/*
 * Reads one cropped text line. It scales the line to a height of 48 while keeping its aspect
 * ratio, maps bytes into a planar tensor in −1..1 and runs the model. The [1, steps, classes]
 * output is then decoded by CtcDecoder against the alphabet.
 */
package dev.telsalio.ocr

import dev.telsalio.core.PixelImage

/** Reads one text line per call and decodes the model's output into text. */
class TextLineRecognizer(
    private val model: SingleInputModel,
    private val alphabet: List<String>,
) {
    fun recognize(line: PixelImage): CtcResult {
        // A 200×32 line becomes 48 × 200 / 32 = 300 wide. Very narrow lines are floored at 16.
        val scaledWidth = maxOf(MINIMUM_WIDTH, (INPUT_HEIGHT.toDouble() * line.width / line.height).toInt())
        val resized = line.resized(scaledWidth, INPUT_HEIGHT)
        val pixels = scaledWidth * INPUT_HEIGHT
        val output = model.run(longArrayOf(1, 3, INPUT_HEIGHT.toLong(), scaledWidth.toLong()), pixels * 3) { data ->
            val bgr = resized.bgr
            for (channel in 0 until 3) {
                for (pixel in 0 until pixels) {
                    // (v / 255 − 0.5) / 0.5 maps byte 0 to −1 and byte 255 to 1.
                    data.put(channel * pixels + pixel, ((bgr[pixel * 3 + channel].toInt() and 0xFF) / 255f - 0.5f) / 0.5f)
                }
            }
        }
        // The output is read as time steps along axis 1 and class scores per step along axis 2.
        val steps = output.shape[1].toInt()
        val classes = output.shape[2].toInt()
        return CtcDecoder.decode(output.values, steps, classes, alphabet)
    }

    private companion object {
        const val INPUT_HEIGHT = 48
        const val MINIMUM_WIDTH = 16
    }
}
