package dev.telsalio.core

/**
 * The cue tracker: turns a stream of noisy per-frame readings into on-screen
 * cues. It is a pure state machine with no clock of its own; time is passed
 * to observe().
 *
 * Each row of a reading is matched to an existing cue (same speaker and same
 * line, or the tail of a scrolling cue) or starts a new one. A cue is confirmed
 * once it has been seen often enough, or on a single sighting when it is
 * confident and long enough or carries a known speaker label.
 *
 * The tracker never translates or speaks. It emits CueObservations; the caller
 * decides what is spoken in which order.
 */
class CueTracker(private val config: EngineConfig = EngineConfig.standard) {

    private class ActiveCue(
        val id: Int,
        val speaker: String?,
        var text: String,
        var confidence: Double,
        var luminance: Double,
        var centerY: Double,
        var centerOffset: Double,
        var rawText: String,
        val speakerRule: SpeakerRule?,
        val firstSeenFrameIndex: Int,
        val firstSeenTime: Double,
        var lastSeenTime: Double,
        var sightings: Int,
        var isConfirmed: Boolean,
        var isVanishReported: Boolean = false,
        /// Observes since the cue was last matched to a row.
        var observesSinceSeen: Int = 0,
    ) {
        fun disappearance(): CueDisappearance =
            CueDisappearance(speaker, text, firstSeenTime, lastSeenTime)

        fun lost(): LostCue =
            LostCue(speaker, text, sightings, confidence, firstSeenTime, lastSeenTime)

        fun observation(frameIndex: Int, time: Double): CueObservation =
            CueObservation(
                cueId = id,
                speaker = speaker,
                text = text,
                firstSeenFrameIndex = firstSeenFrameIndex,
                firstSeenTime = firstSeenTime,
                frameIndex = frameIndex,
                time = time,
                luminance = luminance,
                centerY = centerY,
                rawText = rawText,
                centerOffset = centerOffset,
                speakerRule = speakerRule,
            )
    }

    private var cues = mutableListOf<ActiveCue>()
    private var nextCueId = 1
    private var vanished = mutableListOf<CueDisappearance>()
    private var removed = mutableListOf<CueDisappearance>()
    private var lost = mutableListOf<LostCue>()
    /// Text of a confirmed cue before it grew; attached to the next
    /// observation of that cue.
    private var grownConfirmedText: String? = null
    /// When the previous observe() ran. A cue last seen at that time counts
    /// as scrolling.
    private var previousObserveTime: Double? = null

    fun reset() {
        // nextCueId is not reset, so cue ids stay unique across resets.
        cues = mutableListOf()
        vanished = mutableListOf()
        removed = mutableListOf()
        lost = mutableListOf()
        previousObserveTime = null
    }

    /**
     * Feed one frame's reading.
     * @param isKnownSpeaker whether a speaker label is already known; lets a
     *   short labelled cue confirm on its first sighting.
     * @return speech-relevant events: first sightings in row order, then
     *   confirmations in speaking order.
     */
    fun observe(
        reading: FrameReading,
        frameIndex: Int,
        now: Double,
        isKnownSpeaker: (String) -> Boolean = { false },
    ): List<TrackerEvent> {
        val speech = mutableListOf<TrackerEvent>()

        // Drop cues that are gone: confirmed ones are reported as removed,
        // unconfirmed ones as lost.
        val isGone = { c: ActiveCue -> now - c.lastSeenTime > config.repeatGap && c.observesSinceSeen >= 1 }
        // A cue is dropped only after it has been absent for longer than repeatGap and has also
        // missed at least one earlier observe. A long pause between observes therefore cannot drop
        // a cue that was present in the last frame.
        for (c in cues) {
            if (!isGone(c)) continue
            if (c.isConfirmed) removed.add(c.disappearance()) else lost.add(c.lost())
        }
        // Removal happens before any index is recorded in used, so those indexes stay valid for
        // the rest of this observe; after this point cues are only appended.
        cues.removeAll(isGone)

        // Captured before previousObserveTime is overwritten below. A cue counts as scrolling only
        // if it was matched in the immediately preceding observe.
        val previousTime = previousObserveTime
        val used = mutableSetOf<Int>()
        val confirmedInFrame = mutableListOf<CueObservation>()

        for (row in reading.rows) {
            val idx = bestMatchIndex(row, used, previousTime)
            val cueIdx = if (idx != null) {
                update(cues[idx], row, now, previousTime)
                idx
            } else {
                cues.add(makeCue(row, frameIndex, now))
                val newCue = cues[cues.size - 1]
                speech.add(TrackerEvent.FirstSeen(newCue.observation(frameIndex, now)))
                cues.size - 1
            }
            used.add(cueIdx)

            val cue = cues[cueIdx]
            // update() may set grownConfirmedText, and it is consumed right after each row. It can
            // therefore only ever belong to the cue this row just updated.
            val grown = grownConfirmedText
            grownConfirmedText = null
            if (grown != null) {
                // A confirmed cue that grows is emitted as Confirmed again, carrying its earlier
                // text in continuationOf.
                confirmedInFrame.add(cue.observation(frameIndex, now).copy(continuationOf = grown))
            }

            // For example, with confirmFrames of 3, a cue matched in three observes confirms on
            // the third.
            if (!cue.isConfirmed && cue.sightings >= config.confirmFrames) {
                cue.isConfirmed = true
                confirmedInFrame.add(cue.observation(frameIndex, now))
            }
        }

        // A cue not matched in this frame may still be confirmed from its
        // single sighting.
        for (idx in cues.indices) {
            // Rows matched or created this frame are skipped, so a single-sighting cue is
            // confirmed only on a later observe in which it is absent.
            if (idx in used) continue
            val cue = cues[idx]
            if (cue.isConfirmed) continue
            if (!isSingleSightingConfirmed(cue, isKnownSpeaker)) continue
            cue.isConfirmed = true
            confirmedInFrame.add(cue.observation(frameIndex, now))
        }

        // Count the observes in which each unmatched cue was absent.
        for (idx in cues.indices) {
            // Runs after matching, so the gone check at the start of the next observe sees this
            // miss.
            if (idx !in used) {
                cues[idx].observesSinceSeen += 1
            }
        }
        previousObserveTime = now

        // Disappearance report for confirmed cues gone long enough.
        for (cue in cues) {
            // update() clears isVanishReported, so a cue that reappears and vanishes again is
            // reported again.
            if (cue.isConfirmed && !cue.isVanishReported &&
                now - cue.lastSeenTime > config.cueVanishGap
            ) {
                cue.isVanishReported = true
                vanished.add(cue.disappearance())
            }
        }

        // Confirmed events follow every FirstSeen event in the returned list.
        for (obs in orderedForSpeech(confirmedInFrame)) {
            speech.add(TrackerEvent.Confirmed(obs))
        }

        return speech
    }

    /// Takes the cues reported gone since last call; each is reported at most once.
    fun takeVanished(): List<CueDisappearance> {
        // The list is swapped out rather than cleared, so the caller's list is never touched by
        // later observes.
        val out = vanished
        vanished = mutableListOf()
        return out
    }

    /// Takes the confirmed cues dropped since last call.
    fun takeRemoved(): List<CueDisappearance> {
        val out = removed
        removed = mutableListOf()
        return out
    }

    /// Takes the unconfirmed cues dropped since last call.
    fun takeLost(): List<LostCue> {
        val out = lost
        lost = mutableListOf()
        return out
    }

    private fun isSingleSightingConfirmed(
        cue: ActiveCue,
        isKnownSpeaker: (String) -> Boolean,
    ): Boolean {
        // The epsilon lets a confidence that is a rounding error below the threshold still pass.
        if (cue.confidence < config.singleSightingConfidence - config.comparisonEpsilon) {
            return false
        }
        // Only letters count; digits, spaces and punctuation do not.
        if (cue.text.count { it.isLetter() } >= config.singleSightingMinimumLetters) {
            return true
        }
        val speaker = cue.speaker ?: return false
        // A short cue passes only with a label-read speaker that is already known.
        return cue.speakerRule == SpeakerRule.ByLabel && isKnownSpeaker(speaker)
    }

    private fun bestMatchIndex(
        row: SubtitleRow,
        usedIndexes: Set<Int>,
        previousTime: Double?,
    ): Int? {
        var bestIndex: Int? = null
        var bestScore = 0.0
        for (idx in cues.indices) {
            if (idx in usedIndexes) continue
            val cue = cues[idx]
            if (!isSameSpeaker(row.speaker, cue.speaker)) continue
            if (!TextSimilarity.isSameLine(row.text, cue.text, config)) continue
            val score = TextSimilarity.similarity(row.text, cue.text)
            // The first eligible cue is taken even with a score of 0. On equal scores the earlier
            // index wins because the comparison is strict.
            if (bestIndex == null || score > bestScore) {
                bestIndex = idx
                bestScore = score
            }
        }
        if (bestIndex != null) return bestIndex

        // No direct match: a row without a speaker label may be the tail of a
        // cue that is still scrolling.
        if (row.speakerRule == SpeakerRule.ByLabel) return null
        for (idx in cues.indices) {
            if (idx in usedIndexes) continue
            val cue = cues[idx]
            if (!isScrolling(cue, previousTime)) continue
            if (TextSimilarity.isTailOf(row.text, cue.text, config)) {
                return idx
            }
        }
        return null
    }

    private fun isScrolling(cue: ActiveCue, previousTime: Double?): Boolean {
        if (previousTime == null) return false
        // Exact equality holds because lastSeenTime is assigned from the same now value that
        // became previousObserveTime.
        return cue.lastSeenTime == previousTime
    }

    /// A cue with no speaker is considered the same as one with no speaker. A
    /// cue with a speaker never matches one without.
    private fun isSameSpeaker(a: String?, b: String?): Boolean {
        if (a == null && b == null) return true
        if (a == null || b == null) return false
        return NameMatcher.isSameName(a, b, config)
    }

    private fun makeCue(row: SubtitleRow, frameIndex: Int, now: Double): ActiveCue {
        return ActiveCue(
            id = nextCueId++,
            speaker = row.speaker,
            text = row.text,
            confidence = row.confidence,
            luminance = row.luminance,
            centerY = row.centerY,
            centerOffset = row.centerOffset,
            rawText = row.rawText,
            speakerRule = row.speakerRule,
            firstSeenFrameIndex = frameIndex,
            firstSeenTime = now,
            lastSeenTime = now,
            sightings = 1,
            isConfirmed = false,
        )
    }

    private fun update(cue: ActiveCue, row: SubtitleRow, now: Double, previousTime: Double?) {
        val isScrolling = isScrolling(cue, previousTime)
        cue.sightings += 1
        cue.lastSeenTime = now
        cue.isVanishReported = false
        cue.observesSinceSeen = 0

        val newNorm = TextSimilarity.normalize(row.text)
        val oldNorm = TextSimilarity.normalize(cue.text)
        // Comparison uses normalized text. Equal lengths are neither growth nor removal.
        val growth = newNorm.length > oldNorm.length && newNorm.startsWith(oldNorm)

        // A shorter reading that is a prefix of the current text never
        // replaces it.
        val removal = newNorm.length < oldNorm.length && oldNorm.startsWith(newNorm)

        // A row matched only as the tail of a scrolling cue keeps the cue's text.
        if (!growth && !removal &&
            !TextSimilarity.isSameLine(row.text, cue.text, config) &&
            isScrolling &&
            TextSimilarity.isTailOf(row.text, cue.text, config)
        ) {
            // The sighting and lastSeenTime have already been recorded, so a tail match keeps the
            // cue alive without changing its text.
            return
        }

        if (!removal) {
            // Remember the text a confirmed cue had before it grew.
            if (growth && cue.isConfirmed) {
                grownConfirmedText = cue.text
            }
            // Growth is always accepted; otherwise only a more confident
            // reading replaces the text.
            if (growth || row.confidence > cue.confidence) {
                cue.text = row.text
                cue.rawText = row.rawText
                cue.confidence = row.confidence
                cue.luminance = row.luminance
                cue.centerY = row.centerY
                cue.centerOffset = row.centerOffset
            }
        }
    }

    // Earlier cues first; on a tie, the clearly brighter one, else the higher one.
    private fun orderedForSpeech(observations: List<CueObservation>): List<CueObservation> {
        return observations.sortedWith { a, b ->
            if (a.firstSeenTime == b.firstSeenTime) {
                // The difference is relative to the brighter cue. For example, 0.8 against 0.6
                // gives 0.2 / 0.8 = 0.25. The denom > 0 check avoids dividing by zero when both
                // are dark.
                val denom = maxOf(a.luminance, b.luminance)
                if (denom > 0 &&
                    Math.abs(a.luminance - b.luminance) / denom >= config.brightnessTieFraction
                ) {
                    b.luminance.compareTo(a.luminance)
                } else {
                    // When brightness is not clearly different, the smaller centerY is spoken
                    // first.
                    a.centerY.compareTo(b.centerY)
                }
            } else {
                a.firstSeenTime.compareTo(b.firstSeenTime)
            }
        }
    }
}
