package dev.telsalio.core

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlin.math.abs

/**
 * Turns a *whole region frame* — a list of recognized text [RecognizedLine]s,
 * possibly several per subtitle row — into a [FrameReading] of [SubtitleRow]s.
 *
 * It does three things:
 *  1. Keeps only lines whose height fits a subtitle row.
 *  2. Joins the fragments of one row into a single line, then checks every
 *     joined row against the centring, confidence and letter-count gates.
 *  3. Builds dialogue rows from what is kept: a row with a speaker label
 *     starts a new row, a nearby unlabelled row in the same script continues
 *     the previous one, and unlabelled rows that only echo a named row are
 *     removed.
 *
 * Stateless: each call depends only on its inputs.
 */
object RegionLayout {

    fun classify(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        knownNames: List<String> = emptyList(),
        config: EngineConfig = EngineConfig.standard,
    ): FrameReading = layout(lines, context, knownNames, config).reading

    /**
     * The horizontal centre of every joined row that reaches the single-sighting
     * confidence, is not cut by either zone edge and opens with a known speaker
     * label, wherever it lands on the screen, centred or not.
     *
     * This is the same [layout] pass that [classify] reads its rows from.
     */
    fun columnSamples(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        knownNames: List<String>,
        config: EngineConfig = EngineConfig.standard,
    ): List<Double> = layout(lines, context, knownNames, config).columnSamples

    /**
     * One pass over a region frame: the reading *and* the column samples.
     * [classify] and [columnSamples] are two views of this. The samples are
     * taken for any alignment, not only centred.
     */
    fun layout(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        knownNames: List<String>,
        config: EngineConfig = EngineConfig.standard,
    ): FrameLayout {
        // hasRowHeight divides by this height and every tolerance below is a multiple of it, so a
        // zero or negative height yields an empty reading with no samples.
        if (context.lineHeightPixels <= 0) return FrameLayout(FrameReading(emptyList()), emptyList())

        val sized = lines.filter { hasRowHeight(it, context, config) }

        // The speaker-label check is asked by both the row verdict and the
        // column samples, so its result is cached per joined row.
        val labelCache = HashMap<RecognizedLine, Boolean>()
        val hasLabel = { line: RecognizedLine ->
            labelCache.getOrPut(line) { hasKnownSpeakerLabel(line, knownNames, config) }
        }
        val rows = groupByRow(sized, context, config).map { mergeRow(it, config) }
        val kept = rows.filter { rowVerdict(it, context, config, hasLabel).isKept }
        // Samples come from every joined row, not only the kept ones, so an off-centre labelled
        // row still gives a column position.
        val samples = rows
            .filter {
                // The confidence test widens by epsilon, the same way as the other gates.
                it.confidence >= config.singleSightingConfidence - config.comparisonEpsilon &&
                    !ZoneEdge.isCutOnLeft(it, context, config) && !ZoneEdge.isCutOnRight(it, context, config) &&
                    hasLabel(it)
            }
            .map { it.centerX }
        return FrameLayout(FrameReading(buildRows(kept, knownNames, context, config)), samples)
    }

    /**
     * Drops every row that has no speaker, at least
     * [EngineConfig.capitalsMinimumLetters] letters and only capital letters,
     * and records the dropped rows' text in [FrameReading.dropped].
     *
     * Returns the reading unchanged when [EngineConfig.capitalsRuleEnabled] is
     * off or no row matches.
     */
    fun dropCapitals(
        reading: FrameReading,
        config: EngineConfig = EngineConfig.standard,
    ): FrameReading {
        if (!config.capitalsRuleEnabled) return reading
        val (dropped, rows) = reading.rows.partition { row ->
            val letters = row.text.filter { it.isLetter() }
            // If capitalsMinimumLetters is 0, a row with no letters is dropped too, because all on
            // an empty string is true.
            row.speaker == null && letters.length >= config.capitalsMinimumLetters &&
                letters.all { it.isUpperCase() }
        }
        if (dropped.isEmpty()) return reading
        // Newly dropped texts are added after any already recorded, in row order.
        return FrameReading(rows, reading.dropped + dropped.map { it.text })
    }

    internal fun hasRowHeight(
        line: RecognizedLine,
        context: LayoutContext,
        config: EngineConfig,
    ): Boolean {
        // A 30 px line in a 40 px context gives a ratio of 0.75, which must fall within the
        // row-height bounds widened by epsilon.
        val ratio = line.lineHeight / context.lineHeightPixels
        return ratio >= config.rowHeightMinimum - config.comparisonEpsilon &&
            ratio <= config.rowHeightMaximum + config.comparisonEpsilon
    }

    /**
     * Score one line against every gate — the single definition of what
     * counts as a row.
     *
     * An off-centre line that opens with a known speaker label
     * ([hasKnownSpeakerLabel]) is told apart from a plain off-centre line.
     */
    internal fun rowVerdict(
        line: RecognizedLine,
        context: LayoutContext,
        knownNames: List<String>,
        config: EngineConfig,
    ): RowVerdict = rowVerdict(line, context, config) { hasKnownSpeakerLabel(it, knownNames, config) }

    private fun rowVerdict(
        line: RecognizedLine,
        context: LayoutContext,
        config: EngineConfig,
        hasLabel: (RecognizedLine) -> Boolean,
    ): RowVerdict {
        val epsilon = config.comparisonEpsilon
        val centerX = context.centerX
        var centre = CentreFate.Centred
        val tolerance = config.centerToleranceLineHeights * context.lineHeightPixels
        var offset = 0.0
        // With any other alignment, or no zone centre, the centre gate is skipped: the fate stays
        // Centred and the offset stays 0.
        if (context.alignment == SubtitleAlignment.Centered && centerX != null) {
            offset = abs(line.centerX - centerX)
            // Offsets up to the tolerance plus epsilon keep the row Centred.
            if (offset > tolerance + epsilon) {
                // A line cut by the zone edge on the side it leans towards
                // (or on both sides) is blamed on the edge, not on its position.
                val cutOnLeft = ZoneEdge.isCutOnLeft(line, context, config)
                val cutOnRight = ZoneEdge.isCutOnRight(line, context, config)
                centre = when {
                    cutOnLeft && cutOnRight -> CentreFate.CutByZoneEdge
                    // A row cut on the right has lost text on that side, so its visible centre
                    // moves left; leaning left past the tolerance is blamed on the edge, while
                    // leaning right past it is judged like any off-centre row.
                    cutOnRight -> if (line.centerX - centerX <= tolerance + epsilon) {
                        CentreFate.CutByZoneEdge
                    } else if (hasLabel(line)) {
                        CentreFate.KnownSpeakerOffCentre
                    } else {
                        CentreFate.OffCentre
                    }
                    // The mirror case: a row cut only on the left has its centre pushed right, so
                    // only a rightward lean is blamed on the edge.
                    cutOnLeft && centerX - line.centerX <= tolerance + epsilon -> CentreFate.CutByZoneEdge
                    hasLabel(line) -> CentreFate.KnownSpeakerOffCentre
                    else -> CentreFate.OffCentre
                }
            }
        }
        // The letter count covers the whole joined text, speaker label included.
        val letters = line.text.count(Char::isLetter)
        return RowVerdict(
            centre = centre,
            offset = offset,
            allowedOffset = tolerance,
            confidence = line.confidence,
            minimumConfidence = config.minimumConfidence,
            letterCount = letters,
            minimumLetters = config.minimumLetters,
            isLowConfidence = line.confidence < config.minimumConfidence - epsilon,
            hasTooFewLetters = letters < config.minimumLetters,
        )
    }

    /** True when the line's parsed speaker matches one of [knownNames]. */
    internal fun hasKnownSpeakerLabel(
        line: RecognizedLine,
        knownNames: List<String>,
        config: EngineConfig,
    ): Boolean {
        // The parsed speaker is checked against the known names again through NameMatcher, so a
        // parsed label that matches none of them does not count.
        val name = CueParser.parse(line.text, knownNames, config).speaker ?: return false
        return knownNames.any { NameMatcher.isSameName(name, it, config) }
    }

    /**
     * Cluster fragments into rows by their vertical position, top to bottom
     * and then left to right: a fragment joins the current row when its centre
     * lies within [EngineConfig.rowGroupToleranceLineHeights] line heights of
     * the row's first fragment.
     */
    internal fun groupByRow(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        config: EngineConfig,
    ): List<List<RecognizedLine>> {
        // Sorting by height and then by x puts fragments at equal heights in left-to-right order
        // within a row.
        val sorted = lines.sortedWith(compareBy<RecognizedLine> { it.centerY }.thenBy { it.centerX })
        val groups = mutableListOf<MutableList<RecognizedLine>>()
        // With a tolerance of 0.5 line heights and 40 px lines, fragments up to 20 px (plus
        // epsilon) below the row's first fragment join it.
        val rowGap = config.rowGroupToleranceLineHeights * context.lineHeightPixels + config.comparisonEpsilon
        for (line in sorted) {
            // Rows are measured from their first fragment, not the latest one, so a slanted run of
            // fragments cannot drift into one row step by step.
            val anchor = groups.lastOrNull()?.first()
            // A fragment that opens with a speaker label starts a new row when
            // the current row already holds one that does.
            val opensLabel = CueParser.startsWithLabel(line.text, config) &&
                groups.lastOrNull()?.any { CueParser.startsWithLabel(it.text, config) } == true
            // A second fragment that opens with a label starts its own row even inside the
            // vertical tolerance, so two speakers side by side are kept apart.
            if (anchor == null || line.centerY - anchor.centerY > rowGap || opensLabel) {
                groups.add(mutableListOf(line))
            } else {
                groups.last().add(line)
            }
        }
        return groups
    }

    /**
     * Collapse a row's fragments into one line, left to right, joined by
     * spaces. The box is the union of the fragments' boxes, the confidence the
     * weakest, the line height the median, the luminance the brightest; the
     * label colour is the first one found and the text colour the most
     * confident one.
     */
    internal fun mergeRow(group: List<RecognizedLine>, config: EngineConfig = EngineConfig.standard): RecognizedLine {
        val inOrder = group.sortedBy { it.centerX }
        val left = inOrder.minOf { it.box.left }
        val top = inOrder.minOf { it.box.top }
        val right = inOrder.maxOf { it.box.left + it.box.width }
        val bottom = inOrder.maxOf { it.box.top + it.box.height }
        // Each fragment is trimmed first, so the joined text has single spaces between fragments.
        val merged = inOrder.joinToString(" ") { it.text.trim() }
        return RecognizedLine(
            text = addSpaceAfterNameSeparator(merged, config),
            confidence = inOrder.minOf { it.confidence },
            box = PixelRect(left, top, right - left, bottom - top),
            lineHeight = inOrder.map { it.lineHeight }.sorted()[inOrder.size / 2],
            skewDegrees = inOrder.first().skewDegrees,
            luminance = inOrder.maxOf { it.luminance },
            labelColor = inOrder.firstNotNullOfOrNull { it.labelColor },
            textColor = inOrder.mapNotNull { it.textColor }.maxByOrNull { it.confidence },
        )
    }

    /**
     * A merged row can come out with its separator glued to the word — `TED:Name`
     * or `TED;Name`. Insert a space after the first ':' or ';' when a letter
     * follows it directly, but only when that gives a speaker to a line that had
     * none: a colon in prose stays as prose.
     */
    private fun addSpaceAfterNameSeparator(text: String, config: EngineConfig): String {
        val separator = text.indexOfFirst { it == ':' || it == ';' }
        // Nothing changes when there is no separator, it is the last character, or a non-letter
        // follows it.
        if (separator < 0 || separator + 1 >= text.length || !text[separator + 1].isLetter()) return text
        val spaced = text.substring(0, separator + 1) + " " + text.substring(separator + 1)
        // The two-argument parse is used on both sides, so this check does not depend on the known
        // names.
        return if (CueParser.parse(text, config).speaker == null && CueParser.parse(spaced, config).speaker != null) spaced else text
    }

    private class RowDraft(
        val speaker: String?, var text: String, val centerY: Double, val height: Double,
        var confidence: Double, val luminance: Double, var lastCenterY: Double, var lastHeight: Double,
        // The raw text of every piece joined into this draft, separated by spaces.
        var rawText: String, var rowCount: Int,
        // Horizontal distance of the first line from the zone centre, or 0 when there is no centre.
        val centerOffset: Double,
        // Colour of the speaker label, taken only from the first piece of a labelled line.
        val labelColor: TextColor?,
        val textColor: TextColor?,
    )

    /**
     * Group the kept fragments into dialogue blocks and build the rows.
     *
     * A block starts on a label-carrying row and runs from there until the
     * next label-carrying row or a vertical gap too big to be the same text
     * block. The label is *not* carried as state: every row keeps the speaker
     * it was read with, and only a row that arrived *without* one — and is near
     * the block's last row and not in a different script — joins that block.
     */

    /**
     * One piece of a line split at inner speaker names: the line it came from,
     * its text, and whether it is the line's first piece.
     */
    private data class LinePiece(val line: RecognizedLine, val text: String, val isFirst: Boolean)

    private fun buildRows(
        lines: List<RecognizedLine>,
        knownNames: List<String>,
        context: LayoutContext,
        config: EngineConfig,
    ): List<SubtitleRow> {
        /**
         * Rows are processed top to bottom, so continuation always attaches to the row above.
         */
        val sorted = lines.sortedBy { it.centerY }
        val drafts = mutableListOf<RowDraft>()
        for (piece in sorted.flatMap { line ->
            CueParser.splitAtInnerNames(line.text, knownNames, config).mapIndexed { index, text ->
                LinePiece(line, text, index == 0)
            }
        }) {
            val line = piece.line
            val cue = CueParser.parse(piece.text, knownNames, config)
            // The speaker is stored under its canonical spelling from the known names.
            val parsed = ParsedCue(cue.speaker?.let { CueParser.canonicalName(it, knownNames) }, cue.text)
            val last = drafts.lastOrNull()
            // The gap is measured from the block's last row, so a block can run down several rows
            // as long as each step stays within blockGapLineHeights; 1.5 line heights at 40 px
            // allows 60 px.
            val continuation =
                parsed.speaker == null && last != null &&
                    line.centerY - last.lastCenterY <=
                    config.blockGapLineHeights * context.lineHeightPixels + config.comparisonEpsilon &&
                    !isOtherLanguage(last.text, parsed.text)
            if (continuation) {
                // A labelled row whose text was empty takes the next row's text with no leading
                // space.
                last.text = if (last.text.isEmpty()) parsed.text else last.text + " " + parsed.text
                // A joined row's confidence is that of its weakest line.
                last.confidence = minOf(last.confidence, line.confidence)
                // The raw text keeps any speaker name and separator that the parsed text dropped.
                last.rawText = last.rawText + " " + piece.text
                last.rowCount++
                last.lastCenterY = line.centerY
                last.lastHeight = line.lineHeight
            } else {
                drafts.add(
                    RowDraft(
                        speaker = parsed.speaker,
                        text = parsed.text,
                        centerY = line.centerY,
                        height = line.lineHeight,
                        confidence = line.confidence,
                        luminance = line.luminance,
                        lastCenterY = line.centerY,
                        lastHeight = line.lineHeight,
                        rawText = piece.text,
                        rowCount = 1,
                        centerOffset = context.centerX?.let { abs(line.centerX - it) } ?: 0.0,
                        labelColor = piece.takeIf { cue.speaker != null && it.isFirst }
                            ?.let { line.labelColor },
                        textColor = line.textColor,
                    ),
                )
            }
        }
        /**
         * Drafts are filtered after joining, so a row with no letters can still extend a block
         * before it is removed here.
         */
        val rows = drafts.filter { draft -> draft.text.any(Char::isLetter) }.map { draft ->
            SubtitleRow(
                speaker = draft.speaker,
                text = draft.text,
                centerY = draft.centerY,
                height = draft.height,
                confidence = draft.confidence,
                luminance = draft.luminance,
                rawText = draft.rawText,
                labelColor = draft.labelColor,
                textColor = draft.textColor,
                speakerRule = if (draft.speaker != null) SpeakerRule.ByLabel else null,
                rowCount = draft.rowCount,
                centerOffset = draft.centerOffset,
            )
        }
        // An unlabelled row that repeats a named row's line is dropped.
        return rows.filterNot { row -> isEchoOfNamedRow(row, rows, config) }
    }

    /**
     * True when both texts contain letters and are detected as different
     * scripts.
     */
    private fun isOtherLanguage(rowText: String, lineText: String): Boolean =
        rowText.any(Char::isLetter) && lineText.any(Char::isLetter) &&
            ScriptDetector.detect(rowText) != ScriptDetector.detect(lineText)

    private fun isEchoOfNamedRow(
        row: SubtitleRow,
        rows: List<SubtitleRow>,
        config: EngineConfig,
    ): Boolean = row.speaker == null && rows.any { other ->
        val speaker = other.speaker ?: return@any false
        // The row's text has the other row's speaker name removed before comparing, so a repeat
        // that still carries the name counts as an echo. Only rows with a speaker are compared
        // against, so a row never matches itself.
        TextSimilarity.isSameLine(CueParser.removingName(speaker, row.text, config), other.text, config)
    }
}
