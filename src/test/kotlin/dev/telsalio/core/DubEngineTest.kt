/*
 * Feeds DubEngine the same labelled line twice so it is confirmed and spoken, and checks that the
 * new speaker became a character gendered from the name dictionary. It then grows the line while
 * it still plays and checks that only the added words are spoken when the first line finishes.
 */
package dev.telsalio.core

import org.junit.Assert.assertEquals
import org.junit.Test

class DubEngineTest {
    private fun frame(text: String) =
        FrameReading(listOf(SubtitleRow("Анна", text, 100.0, 40.0, 0.7, 0.8, speakerRule = SpeakerRule.ByLabel)))

    private fun spoken(events: List<EngineEvent>) =
        events.filterIsInstance<EngineEvent.StartSpeaking>().map { it.request.text }

    @Test
    fun aNewSpeakerGetsACharacterAndAGrownLineSpeaksOnlyItsTail() {
        var id = 0
        // Each new id is the next count: 1, 2, 3.
        val engine = DubEngine(GameProfile("game", "Game"), AppSettings(), { "${++id}" })
        engine.ingest(frame("Где ты была вчера вечером"), 1, 0.0)
        assertEquals(listOf("Где ты была вчера вечером"), spoken(engine.ingest(frame("Где ты была вчера вечером"), 2, 0.25)))
        val anna = engine.profile.characters.single()
        assertEquals(listOf("Анна", Gender.Female, GenderSource.Dictionary), listOf(anna.name, anna.gender, anna.genderSource))

        // The first line is still speaking: the tail waits in the queue until it ends.
        engine.ingest(frame("Где ты была вчера вечером и сегодня утром"), 3, 0.5)
        val first = engine.active.single()
        assertEquals("Анна", first.speakerName)
        assertEquals(listOf("и сегодня утром"), spoken(engine.speechFinished(first.id, 1.0)))
    }
}
