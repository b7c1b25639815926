/*
 * Draws two lines of antialiased white serif text on a black 1280 by 300 frame, reads the whole
 * frame with the Latin model, and expects both lines back in drawing order.
 */
package dev.telsalio.ocr

import dev.telsalio.core.OcrModel
import dev.telsalio.core.PixelImage
import dev.telsalio.core.RecognitionScope
import org.junit.Assert.assertEquals
import org.junit.Test
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

class PaddleTextRecognizerTest {
    @Test
    fun readsBothLinesOfADrawnFrame() {
        val lines = listOf("Meet me at the harbor", "before the storm comes")
        // TYPE_3BYTE_BGR keeps its pixels as B, G, R bytes: the PixelImage layout.
        val frame = BufferedImage(1280, 300, BufferedImage.TYPE_3BYTE_BGR)
        frame.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = Color.WHITE
            font = Font(Font.SERIF, Font.PLAIN, 52)
            lines.forEachIndexed { index, line -> drawString(line, 60, 110 + index * 110) }
            dispose()
        }
        // The raster's own byte array becomes the pixels, with no conversion step.
        val image = PixelImage(frame.width, frame.height, (frame.raster.dataBuffer as DataBufferByte).data)

        val read = PaddleTextRecognizer.create(ModelFiles.load(OcrModel.Latin)).use {
            it.recognize(image, RecognitionScope.FullFrame)
        }

        // Sorting by box top puts the lines back in drawing order, whatever order the recognizer
        // returns them in.
        assertEquals(lines, read.sortedBy { it.box.top }.map { it.text.trim() })
    }
}
