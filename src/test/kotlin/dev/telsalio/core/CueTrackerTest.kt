/*
 * Drives CueTracker one frame at a time. A line is reported FirstSeen, then Confirmed on its next
 * sighting even with a misread letter. Grown text is confirmed again with the old text as its
 * continuation. Once the line is gone it is handed out as vanished and later as removed. Another
 * speaker with the same words starts a new cue.
 */
package dev.telsalio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CueTrackerTest {
    private fun frame(vararg texts: String) =
        FrameReading(texts.map { SubtitleRow("Anna", it, 100.0, 40.0, 0.7, 0.8, speakerRule = SpeakerRule.ByLabel) })

    @Test
    fun aCueIsConfirmedAcrossNoisyFramesGrowsAndLeaves() {
        val tracker = CueTracker()
        val first = tracker.observe(frame("Where were you last night"), 1, 0.0)
        assertTrue(first.single() is TrackerEvent.FirstSeen)

        // A misread letter is the same line: the second sighting confirms it.
        val confirmed = (tracker.observe(frame("Where were yau last night"), 2, 0.25).single() as TrackerEvent.Confirmed).observation
        // Confirmation keeps the first frame index and the cue id, both 1, while frameIndex moves
        // to the confirming frame, 2.
        assertEquals(listOf(1, 1, 2), listOf(confirmed.firstSeenFrameIndex, confirmed.cueId, confirmed.frameIndex))
        assertEquals("Where were you last night", confirmed.text)

        // Grown text is confirmed again, carrying what was already said.
        val grown = (tracker.observe(frame("Where were you last night and today"), 3, 0.5).single() as TrackerEvent.Confirmed).observation
        assertEquals("Where were you last night", grown.continuationOf)
        assertEquals("Where were you last night and today", grown.text)

        assertTrue(tracker.observe(frame(), 4, 2.5).isEmpty())
        assertEquals("Where were you last night and today", tracker.takeVanished().single().text)
        // A second empty frame is needed before takeRemoved returns the cue.
        tracker.observe(frame(), 5, 2.75)
        assertEquals(0.0, tracker.takeRemoved().single().firstSeenTime, 0.0)
    }

    @Test
    fun aDifferentSpeakerIsANewCue() {
        val tracker = CueTracker()
        tracker.observe(frame("Where were you last night"), 1, 0.0)
        val other = SubtitleRow("Ben", "Where were you last night", 100.0, 40.0, 0.7, 0.8)
        assertTrue(tracker.observe(FrameReading(listOf(other)), 2, 0.25).single() is TrackerEvent.FirstSeen)
    }
}
