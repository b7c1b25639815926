package dev.telsalio.ocr

import dev.telsalio.core.EngineConfig
import dev.telsalio.core.PerfCounter
import dev.telsalio.core.PerfStage
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.PixelImage
import dev.telsalio.core.PixelRect

/**
 * Reuses a line reading while that line's signature matches a line of the previous frame.
 *
 * The signature combines the line's snapped bounds with a coarse ink-state grid of the crop. A reading
 * is replayed only when it was confident enough and has not already been replayed too often.
 *
 * With a perf window attached, every lookup also feeds counters: skipped reads, reads that would have
 * been skipped while skipping is off, and matches whose fresh reading differed from the stored one.
 */
class LineReuse(
    private val config: EngineConfig,
    private val perf: PerfWindow?,
) {
    private var previousLines: List<Entry> = emptyList()
    private var currentLines: ArrayList<Entry> = ArrayList()

    private class Entry(
        val signature: LineSignature,
        val result: CtcResult,
        val reuses: Int,
    )

    /**
     * The reading for one line, skipping the recognizer when the line is unchanged.
     *
     * @param recognize Runs the recognizer on the crop; invoked only when the line must actually be read.
     */
    fun read(
        crop: PixelImage,
        bounds: PixelRect,
        recognize: (PixelImage) -> CtcResult,
    ): CtcResult {
        if (!config.skipUnchangedLines && perf == null) return recognize(crop)
        val started = System.nanoTime()
        val signature = LineSignatures.of(crop, bounds)
        perf?.record(PerfStage.Signature, (System.nanoTime() - started) / NANOS_PER_MILLISECOND)
        val previous = previousLines.firstOrNull { it.signature == signature }

        if (previous != null && config.skipUnchangedLines && canReuse(previous)) {
            perf?.count(PerfCounter.Skipped)
            currentLines.add(Entry(signature, previous.result, previous.reuses + 1))
            return previous.result
        }

        val result = recognize(crop)
        if (previous != null) {
            // Measurement rows: how often signature reuse would fire while skipping is off, and how
            // often that reuse would have replayed a changed line. Neither changes the result.
            if (!config.skipUnchangedLines) perf?.count(PerfCounter.WouldSkip)
            if (result.text != previous.result.text) perf?.count(PerfCounter.MissedChange)
        }
        currentLines.add(Entry(signature, result, reuses = 0))
        return result
    }

    /** Promotes this frame's lines and begins the next. */
    fun endFrame() {
        previousLines = currentLines
        currentLines = ArrayList()
    }

    /** Forgets every line, so the next frame is read fresh. */
    fun reset() {
        previousLines = emptyList()
        currentLines = ArrayList()
    }

    // Reuse needs a confident reading and is capped in how many frames in a row it may be replayed.
    private fun canReuse(entry: Entry): Boolean =
        entry.result.confidence >= config.skipMinimumConfidence && entry.reuses < config.skipMaximumReuses

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000.0
    }
}
