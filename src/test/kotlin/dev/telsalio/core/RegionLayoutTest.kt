/*
 * Runs RegionLayout over recognized lines in a centred layout. A label line joins the line below
 * it, a lone label joins the text beside it, and off-centre, low-confidence and oversized lines
 * are dropped. An off-centre row is kept only when its speaker is a known name.
 */
package dev.telsalio.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RegionLayoutTest {
    private fun line(text: String, left: Int, top: Int, width: Int, height: Int = 40, confidence: Double = 0.95) =
        RecognizedLine(text, confidence, PixelRect(left, top, width, height), height.toDouble(), 0.0, 0.8)

    @Test
    fun rowsAreJoinedLabelledAndGated() {
        val context = LayoutContext(40.0, SubtitleAlignment.Centered, 1000, centerX = 500.0)
        // Anna's two lines both centre on 500 (300 + 400 / 2 and 320 + 360 / 2) and sit 50 px
        // apart, while Options menu centres at 150, far from 500.
        val lines = listOf(
            line("Anna: Where were you?", 300, 100, 400),
            line("I waited all night.", 320, 150, 360),
            line("Ben:", 380, 300, 60),
            line("Go home.", 450, 302, 120),
            line("Options menu", 100, 400, 100),
            line("Quiet whisper here", 340, 450, 320, confidence = 0.3),
            line("Giant title text", 300, 500, 400, height = 100),
        )
        val layout = RegionLayout.layout(lines, context, knownNames = emptyList())
        assertEquals(
            listOf("Anna" to "Where were you? I waited all night.", "Ben" to "Go home."),
            layout.reading.rows.map { it.speaker to it.text },
        )
        assertEquals(listOf(SpeakerRule.ByLabel, SpeakerRule.ByLabel), layout.reading.rows.map { it.speakerRule })
    }

    @Test
    fun anOffCentreRowStaysWhenItsSpeakerIsKnown() {
        val context = LayoutContext(40.0, SubtitleAlignment.Centered, 1000, centerX = 500.0)
        val row = line("Anna: Over here!", 100, 100, 300)
        assertEquals(listOf("Anna"), RegionLayout.classify(listOf(row), context, listOf("Anna")).rows.map { it.speaker })
        assertEquals(0, RegionLayout.classify(listOf(row), context).rows.size)
    }
}
