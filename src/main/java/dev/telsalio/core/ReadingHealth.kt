package dev.telsalio.core

/**
 * Turns raw recognized lines into a [FrameHealth] summary. Pure function over value types — no
 * OCR, no UI. The thresholds are passed in via [EngineConfig].
 */
object ReadingHealth {

    /**
     * Computes one [FrameHealth] from a set of [RecognizedLine]s already extracted from a frame.
     * [imageHeight] is the pixel height of the frame the boxes came from, used only for the
     * cut-off-bottom test. When no line has enough letters, or the context has no usable line
     * height, the report says so and shows no signal.
     */
    fun assess(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        imageHeight: Int,
        config: EngineConfig = EngineConfig.standard,
    ): FrameHealth {
        // Ignore matter under the UI's reading-hint threshold so it can't read as a problem.
        val observedLines = lines.filter { it.text.count { char -> char.isLetter() } >= config.hintMinimumLetters }
        // An empty list would make minOf, maxOf and the median index throw, and a non-positive
        // line height gives no scale, so both cases return an all-clear report with hasRows
        // false.
        if (observedLines.isEmpty() || context.lineHeightPixels <= 0.0) {
            return FrameHealth(
                cutLeft = false,
                cutRight = false,
                cutTop = false,
                cutBottom = false,
                tooSmall = false,
                unsure = false,
                sizeDrift = false,
                hasRows = false,
                lineCount = 0,
                leftmost = 0,
                rightmost = 0,
                topmost = 0,
                bottommost = 0,
                regionWidth = context.regionWidth,
                imageHeight = imageHeight,
                medianLineHeight = 0.0,
                unsureLines = 0,
                driftLines = 0,
            )
        }

        val lineHeights = observedLines.map { it.lineHeight }.sorted()
        // Sorted ascending, so this picks the middle height, or the upper of two middles: heights
        // 10, 12, 14, 16 give 14.
        val medianHeight = lineHeights[lineHeights.size / 2]

        // Counts are reported as well as tested: with unsureShare 0.5 over 5 lines, 3 unsure lines
        // mark noise, 2 do not, and 0 never does.
        val unsureCount = observedLines.count { it.confidence < config.unsureConfidence }
        val driftCount = observedLines.count { !RegionLayout.hasRowHeight(it, context, config) }

        // Right and bottom edges are left plus width and top plus height; a box at left 10 with
        // width 30 ends at 40.
        return FrameHealth(
            cutLeft = observedLines.any { ZoneEdge.isCutOnLeft(it, context, config) },
            cutRight = observedLines.any { ZoneEdge.isCutOnRight(it, context, config) },
            cutTop = observedLines.any { ZoneEdge.isCutOnTop(it, context, config) },
            cutBottom = observedLines.any { ZoneEdge.isCutOnBottom(it, imageHeight, context, config) },
            tooSmall = medianHeight < config.smallLineHeightPixels,
            unsure = isShare(unsureCount, observedLines.size, config.unsureShare, config),
            sizeDrift = isShare(driftCount, observedLines.size, config.sizeDriftShare, config),
            hasRows = true,
            lineCount = observedLines.size,
            leftmost = observedLines.minOf { it.box.left },
            rightmost = observedLines.maxOf { it.box.left + it.box.width },
            topmost = observedLines.minOf { it.box.top },
            bottommost = observedLines.maxOf { it.box.top + it.box.height },
            regionWidth = context.regionWidth,
            imageHeight = imageHeight,
            medianLineHeight = medianHeight,
            unsureLines = unsureCount,
            driftLines = driftCount,
        )
    }

    /**
     * True when at least one line is affected and the affected lines make up at least [share] of
     * [total], within the configured comparison tolerance.
     */
    private fun isShare(count: Int, total: Int, share: Double, config: EngineConfig): Boolean =
        count > 0 && count >= share * total - config.comparisonEpsilon
}
