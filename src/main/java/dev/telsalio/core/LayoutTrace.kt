/*
 * Builds human-readable log text for a frame's layout decisions, hint changes, frames with no text
 * and lost cues. describe works through a frame in three passes. It gives each recognised line a
 * height verdict from RegionLayout.hasRowHeight. It then groups the passing lines into rows with
 * groupByRow and mergeRow and prints each row's rowVerdict. Last, it lists the reading's
 * utterances and dropped text. Because it recomputes these verdicts, they match the frame's real
 * outcome only when it gets the same context, names and config. Every entry shares timingPrefix
 * and two-decimal Locale.ROOT number formatting.
 */
package dev.telsalio.core

import java.util.Locale

/**
 * One readable summary of a frame's decisions. When the filters drop a line, it says which
 * filter and the numbers behind it.
 */
object LayoutTrace {
    /**
     * Turns secondsSincePrevious into milliseconds for the timing prefix.
     */
    private const val MILLISECONDS_PER_SECOND = 1_000.0
    /**
     * Longest text that shorten keeps. A 75-character line shows its first 60 characters followed
     * by "...".
     */
    private const val TEXT_LIMIT = 60

    /** A full frame: every line's verdict, then what was spoken. */
    fun describe(
        frameIndex: Int,
        lines: List<RecognizedLine>,
        reading: FrameReading,
        context: LayoutContext,
        knownNames: List<String>,
        config: EngineConfig,
        timing: FrameTiming,
        centerSource: CenterSource = CenterSource.None,
    ): String = buildString {
        // Each frame entry opens with the gap and OCR time, so entries can be lined up against
        // time.
        append(timingPrefix(timing))
        append("Frame $frameIndex: ${lines.size} lines, " +
            "lineHeight ${format(context.lineHeightPixels)}")
        append(", alignment ${context.alignment}, centre ${centerText(context.centerX, centerSource)}")
        if (timing.emptyFramesBefore > 0) {
            append(", ${timing.emptyFramesBefore} empty frames before")
        }
        for (line in lines) {
            append("\n  line \"${shorten(line.text)}\" conf ${format(line.confidence)}")
            append(" box ${line.box.left},${line.box.top},${line.box.width},${line.box.height}")
            append(" h ${format(line.lineHeight)} -> ${heightFate(line, context, config)}")
        }
        // Row grouping is skipped when no line height is saved, because heightFate then reports
        // every line as dropped.
        if (context.lineHeightPixels > 0) {
            // Only lines that pass the height check are grouped, matching the per-line verdicts
            // printed above.
            val rows = lines.filter { RegionLayout.hasRowHeight(it, context, config) }
            for (group in RegionLayout.groupByRow(rows, context, config)) {
                val row = RegionLayout.mergeRow(group, config)
                // A row merged from several boxes says how many went into it, e.g. "(merged 3
                // boxes)".
                val merged = if (group.size > 1) " (merged ${group.size} boxes)" else ""
                append("\n  row \"${shorten(row.text)}\"$merged " +
                    "conf ${format(row.confidence)} -> ${rowFate(row, context, knownNames, config)}")
            }
        }
        append("\n  utterances: ")
        // Prints "nothing" only when there are neither spoken rows nor dropped texts.
        if (reading.rows.isEmpty() && reading.dropped.isEmpty()) {
            append("nothing")
        }
        reading.rows.forEachIndexed { index, row ->
            if (index != 0) append(" | ")
            val speaker = row.speaker ?: "-"
            append("[$speaker] \"${shorten(row.text)}\"")
            // How many rows one utterance was built from.
            if (row.rowCount > 1) append(" (${row.rowCount} rows)")
        }
        reading.dropped.forEachIndexed { index, text ->
            if (index != 0 || reading.rows.isNotEmpty()) append(" | ")
            append("dropped: capitals \"${shorten(text)}\"")
        }
    }

    /** A frame in which no text was found at all. */
    fun describeNoLines(frameIndex: Int, timing: FrameTiming): String =
        timingPrefix(timing) + "Frame $frameIndex: 0 lines"

    /** A reading hint turning on or off, with the frames that flagged it. */
    fun describeHint(
        hint: ReadingHint,
        isShown: Boolean,
        flaggedFrames: Int,
        windowFrames: Int,
        health: FrameHealth,
    ): String {
        val verdict = if (isShown) "on" else "off"
        val detail = hintDetail(hint, health)
        return "hint $hint $verdict: $flaggedFrames of $windowFrames frames, $detail"
    }

    /** The numbers behind a hint: where the rows sit against the frame's width or height for the
     *  directional hints, the drifting-line count for recalibrate, the median line height, or the
     *  unsure-line count. */
    private fun hintDetail(hint: ReadingHint, health: FrameHealth): String =
        when (hint) {
            // Directional hints give the row extents against the frame, e.g. "rows 12..300 of
            // width 320".
            ReadingHint.MoveFarther, ReadingHint.ExtendLeft, ReadingHint.ExtendRight ->
                "rows ${health.leftmost}..${health.rightmost} of width ${health.regionWidth}"
            ReadingHint.ExtendUp, ReadingHint.ExtendDown, ReadingHint.ExtendUpAndDown ->
                "rows ${health.topmost}..${health.bottommost} of height ${health.imageHeight}"
            ReadingHint.Recalibrate ->
                "${health.driftLines} of ${health.lineCount} lines have another size"
            ReadingHint.TooSmall ->
                "median line height ${format(health.medianLineHeight)}"
            ReadingHint.NotSharp ->
                "${health.unsureLines} of ${health.lineCount} lines are unsure"
        }

    private fun timingPrefix(timing: FrameTiming): String {
        val gap = timing.secondsSincePrevious
            ?.let { String.format(Locale.ROOT, "%.0f", it * MILLISECONDS_PER_SECOND) } ?: "-"
        val ocr = timing.ocrMilliseconds
            ?.let { String.format(Locale.ROOT, "%.0f", it) } ?: "-"
        return "gap $gap ms, ocr $ocr ms. "
    }

    fun describeLost(cue: LostCue, now: Double): String {
        val speaker = cue.speaker ?: "-"
        val text = shorten(cue.text)
        val confidence = format(cue.confidence)
        // Age in seconds, now minus firstSeenTime, so both must come from the same clock.
        val ago = format(now - cue.firstSeenTime)
        return "Lost cue: [$speaker] \"$text\" seen ${cue.sightings} frames, conf $confidence, first seen $ago s ago"
    }

    private fun centerText(centerX: Double?, source: CenterSource): String =
        when {
            // Checked first, so a null centre prints "none" whatever the source is.
            centerX == null -> "none"
            source is CenterSource.Learnt -> "${format(centerX)} (learnt, ${source.rows} rows)"
            source == CenterSource.Saved -> "${format(centerX)} (saved)"
            else -> format(centerX)
        }

    private fun heightFate(
        line: RecognizedLine,
        context: LayoutContext,
        config: EngineConfig,
    ): String {
        // Tested before the ratio below, so it never divides by zero or by a negative height.
        if (context.lineHeightPixels <= 0) return "dropped: no line height saved"
        if (RegionLayout.hasRowHeight(line, context, config)) return "height ok"
        val ratio = format(line.lineHeight / context.lineHeightPixels)
        val allowed =
            "${format(config.rowHeightMinimum)}..${format(config.rowHeightMaximum)}"
        return "dropped: height ratio $ratio, allowed $allowed"
    }

    private fun rowFate(
        row: RecognizedLine,
        context: LayoutContext,
        knownNames: List<String>,
        config: EngineConfig,
    ): String {
        val verdict = RegionLayout.rowVerdict(row, context, knownNames, config)
        return when {
            // A dropped row shows its notes as the reasons. A kept row shows notes only if it has
            // any.
            !verdict.isKept -> "dropped: ${verdict.notes.joinToString("; ")}"
            verdict.notes.isEmpty() -> "kept"
            else -> "kept: ${verdict.notes.joinToString("; ")}"
        }
    }

    private fun shorten(text: String): String {
        // Newlines inside the text are flattened, so a multi-line text cannot break the indented
        // entry layout.
        val flat = text.trim().replace('\n', ' ')
        return if (flat.length <= TEXT_LIMIT) flat else flat.take(TEXT_LIMIT) + "..."
    }

    /**
     * Locale.ROOT keeps "." as the decimal separator on every device locale, so 1.5 prints "1.50".
     */
    private fun format(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
}
