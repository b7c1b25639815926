package dev.telsalio.core

/**
 * Learns which colour belongs to which character, from the colours the capture reports.
 *
 * A subtitle has two colours: the colour of its dialogue, and the colour of its speaker's
 * name label. Lines that carry a speaker's name teach the map that speaker's colours; lines
 * with no name are then matched against what was learned.
 */
class DialogueColorMap(private val config: EngineConfig = EngineConfig.standard) {

    /** What the map has learned about one character. Any part of it may be unknown. */
    private class Entry(
        val name: String,
        /** the colour a label takes when this character speaks */
        var label: TextColor?,
        /** the colour of this character's own lines */
        var text: TextColor?,
        var lastSeen: Double,
    )

    /** How a line's speaker was decided. */
    private class Decision(
        var text: String,
        val speaker: String?,
        val rule: SpeakerRule,
    )

    private val entries = mutableListOf<Entry>()

    /** What was decided for each recent line, so the same words get the same speaker. */
    private val decisions = mutableListOf<Decision>()

    private var lastSubtitleTime: Double? = null
    private var lastSpeaker: String? = null
    private var lastSpeakerTime = 0.0

    fun reset() {
        entries.clear()
        decisions.clear()
        lastSubtitleTime = null
        lastSpeaker = null
    }

    /**
     * Learn from [reading] and fill in the speaker of any line that has none.
     *
     * Named lines are learned from first; unnamed lines are then decided by colour, by
     * continuation of the last named speaker, or left to the narrator.
     */
    fun resolve(reading: FrameReading, now: Double): FrameReading {
        val last = lastSubtitleTime
        // Checked before the empty-frame return, so a blank frame after a long gap still clears
        // everything. The gap is measured from the last frame that had rows.
        if (last != null && now - last > config.dialogueResetSeconds) reset()

        if (reading.rows.isEmpty()) return reading
        lastSubtitleTime = now
        // Each character is also dropped on its own once unseen for the reset window, even while
        // others keep speaking.
        entries.removeAll { now - it.lastSeen > config.dialogueResetSeconds }

        val named = reading.rows.filter { it.speaker != null }
        // Named lines are learned before any unnamed line is decided, so a frame's unnamed lines
        // can match colours learned in that same frame.
        named.forEach { learn(it, now) }

        // Continuation only applies when no line in this frame is named.
        val continuing = if (named.isEmpty() && now - lastSpeakerTime < config.continuationSeconds)
            lastSpeaker else null
        val resolved = reading.rows.map { row ->
            if (row.speaker != null) row else decide(row, continuing)
        }
        // Runs after deciding. When several lines are named, the last one becomes the speaker to
        // continue.
        named.forEach { row ->
            val speaker = row.speaker ?: return@forEach
            lastSpeaker = speaker
            lastSpeakerTime = now
        }
        return FrameReading(resolved)
    }

    private fun learn(row: SubtitleRow, now: Double) {
        val name = row.speaker ?: return
        // Names are matched loosely. The first close match wins, and its entry keeps the name it
        // was first seen with.
        val entry = entries.firstOrNull { NameMatcher.isSameName(it.name, name, config) }
            ?: Entry(name, null, null, now).also { entries.add(it) }
        entry.lastSeen = now
        // A weak reading never overwrites a colour, but each confident one replaces the last.
        row.labelColor?.takeIf { it.confidence >= config.colorMinimumConfidence }?.let { entry.label = it }
        row.textColor?.takeIf { it.confidence >= config.colorMinimumConfidence }?.let { entry.text = it }
    }

    /** Name an unnamed line from colour, or say plainly that it was somebody else. */
    private fun decide(row: SubtitleRow, continuing: String?): SubtitleRow {
        // The same words always get the same answer.
        decisions.find { TextSimilarity.isSameLine(row.text, it.text, config) }?.let { decided ->
            decided.text = row.text
            return row.copy(speaker = decided.speaker, speakerRule = decided.rule)
        }
        val (speaker, rule) = speakerByColour(row.textColor)?.let {
            it to SpeakerRule.ByColour
        } ?: run {
            // A confident colour unlike the plain one points to someone else, so the line goes to
            // the narrator instead of continuing.
            val continuation = continuing?.takeIf { !hasDistinctColour(row.textColor) }
            if (continuation != null) continuation to SpeakerRule.ByContinuation
            else null to SpeakerRule.Narrator
        }
        decisions.add(Decision(row.text, speaker, rule))
        // Only the newest MAXIMUM_DECISIONS are kept, and the oldest is dropped first.
        if (decisions.size > MAXIMUM_DECISIONS) decisions.removeAt(0)
        return row.copy(speaker = speaker, speakerRule = rule)
    }

    private fun hasDistinctColour(color: TextColor?): Boolean {
        if (color == null || color.confidence < config.colorMinimumConfidence) return false
        // Until some character's text colour is known, no colour counts as distinct.
        val plain = plainColour() ?: return false
        return color.distanceTo(plain) > config.colorMatchDistance
    }

    /**
     * The character whose colour this is, if it is one we know.
     *
     * A character's colours that are close to the plain colour are left out, since the plain
     * colour matches every unlabelled line.
     */
    private fun speakerByColour(color: TextColor?): String? {
        if (!hasDistinctColour(color) || color == null) return null
        val plain = plainColour() ?: return null
        return entries.mapNotNull { entry ->
            listOfNotNull(entry.label, entry.text)
                .filter { it.distanceTo(plain) > config.colorMatchDistance }
                .takeIf { it.isNotEmpty() }
                ?.minOf { it.distanceTo(color) }
                ?.takeIf { it <= config.colorMatchDistance }
                ?.let { entry.name to it }
        }.sortedBy { it.second }.let { ranked ->
            val best = ranked.getOrNull(0) ?: return null
            val runnerUp = ranked.getOrNull(1)
            // Two characters at nearly the same distance make the match ambiguous.
            if (runnerUp != null && runnerUp.second - best.second < config.colorMatchMargin) return null
            best.first
        }
    }

    /** The colour most lines share, which is the colour of dialogue rather than of a name. */
    private fun plainColour(): TextColor? {
        val textColors = entries.mapNotNull { it.text }
        // This picks the text colour with the most neighbours within match distance, counting
        // itself. On a tie, the earliest entry wins.
        return textColors.maxByOrNull { c ->
            textColors.count { it.distanceTo(c) <= config.colorMatchDistance }
        }
    }

    private companion object {
        /** Remember this many lines' decisions. */
        const val MAXIMUM_DECISIONS = 16
    }
}
