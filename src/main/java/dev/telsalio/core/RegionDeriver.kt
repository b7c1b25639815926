package dev.telsalio.core

import kotlin.math.ceil
import kotlin.math.floor

/** Derives a single SubtitleRegion from the selected lines: alignment
 *  agreement (by edge positions), the far-apart check, the small-text
 *  threshold, centeredLineX capture for centered layouts, and margins. */
object RegionDeriver {
    /**
     * @param selected the selected lines.
     * @throws IllegalArgumentException if [selected] is empty.
     */
    fun derive(
        selected: List<CollectedLine>,
        context: RegionContext,
        config: EngineConfig = EngineConfig.standard,
    ): RegionOutcome {
        // The median and spread helpers fail on an empty list, so emptiness is rejected here.
        require(selected.isNotEmpty()) { "At least one line must be selected" }
        val lineHeight = median(selected.map { it.lineHeight })

        // Selected lines spanning greatly different y-positions (far apart
        // relative to the line height) can't belong to one caption.
        val groups = groupsByHeight(selected, lineHeight, config)
        if (groups.size > 1) {
            // Groups are sorted by ascending centerY, so the last group has the largest centerY.
            return RegionOutcome.GroupsFarApart(lowerGroup = groups.last())
        }

        val alignment = alignmentOf(selected, lineHeight, config)
        val box = boxOf(selected, lineHeight, context, config)
        // The minimum is used rather than the median, so a single small line marks the text as
        // small.
        val minimumLineHeight = selected.minOf { it.lineHeight }
        val region = SubtitleRegion(
            box = box,
            frameWidth = context.frameWidth,
            frameHeight = context.frameHeight,
            rotationDegrees = context.rotationDegrees,
            zoomRatio = context.zoomRatio,
            lineHeightPixels = lineHeight.toFloat(),
            alignment = alignment,
            calibratedAtEpochMilliseconds = context.calibratedAtEpochMilliseconds,
            // only captured for centered layouts.
            centerX = if (alignment == SubtitleAlignment.Centered) {
                median(selected.map { it.centerX }).toFloat()
            } else {
                null
            },
        )
        return RegionOutcome.Derived(
            region = region,
            isTextSmall = minimumLineHeight < config.smallTextPixels,
        )
    }

    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        // With an even count, the two middle values are averaged: [2, 4, 6, 8] gives (4 + 6) / 2 =
        // 5.
        val midIndex = sorted.size / 2
        return if (sorted.size % 2 == 1) {
            sorted[midIndex]
        } else {
            (sorted[midIndex - 1] + sorted[midIndex]) / 2.0
        }
    }

    /** Cluster the lines by center-y: a new group starts when the gap to the
     *  previous line exceeds the threshold (sorted top→bottom). */
    private fun groupsByHeight(
        selected: List<CollectedLine>,
        lineHeight: Double,
        config: EngineConfig,
    ): List<List<CollectedLine>> {
        // Sorting makes each gap a gap between neighbours. Lines chain into one group as long as
        // each step is within the threshold, even if the whole group spans more.
        val sorted = selected.sortedBy { it.centerY }
        val groups = mutableListOf<MutableList<CollectedLine>>()
        for (line in sorted) {
            val last = groups.lastOrNull()?.last()
            // A gap exactly equal to the threshold keeps the line in the current group.
            if (last != null &&
                line.centerY - last.centerY <= config.groupsFarApartLineHeights * lineHeight
            ) {
                groups.last().add(line)
            } else {
                groups.add(mutableListOf(line))
            }
        }
        return groups
    }

    /** the edge that agrees best on position is the captured alignment;
     *  center wins ties. */
    private fun alignmentOf(
        selected: List<CollectedLine>,
        lineHeight: Double,
        config: EngineConfig,
    ): SubtitleAlignment {
        val threshold = config.alignmentAgreementLineHeights * lineHeight
        val centerSpread = spread(selected.map(CollectedLine::centerX))
        val leftSpread = spread(selected.map { it.box.left.toDouble() })
        val rightSpread = spread(selected.map { (it.box.left + it.box.width).toDouble() })
        return when {
            // Centered is checked first, so it wins whenever several edges agree. With one line
            // every spread is 0, so the result is Centered.
            centerSpread <= threshold -> SubtitleAlignment.Centered
            leftSpread <= threshold -> SubtitleAlignment.Left
            rightSpread <= threshold -> SubtitleAlignment.Right
            // If no edge agrees, the smallest spread wins, with ties going to Centered, then Left.
            centerSpread <= minOf(leftSpread, rightSpread) -> SubtitleAlignment.Centered
            leftSpread <= rightSpread -> SubtitleAlignment.Left
            else -> SubtitleAlignment.Right
        }
    }

    private fun spread(values: List<Double>): Double = values.max() - values.min()

    private fun boxOf(
        selected: List<CollectedLine>,
        lineHeight: Double,
        context: RegionContext,
        config: EngineConfig,
    ): PixelRect {
        val minTop = selected.minOf { it.box.top }
        val maxBottom = selected.maxOf { it.box.top + it.box.height }
        val top = (minTop.toDouble() - config.regionMarginAboveLineHeights * lineHeight)
            .coerceAtLeast(0.0)
        val bottom =
            (maxBottom.toDouble() + config.regionMarginBelowLineHeights * lineHeight)
                .coerceAtMost(context.frameHeight.toDouble())
        // Top is floored and bottom is ceiled, so the margins are never cut: top 10.4 and bottom
        // 50.2 give top 10 and height 41.
        val topInt = floor(top).toInt()
        val bottomInt = ceil(bottom).toInt().coerceAtMost(context.frameHeight)
        // full frame width.
        return PixelRect(
            left = 0,
            top = topInt,
            width = context.frameWidth,
            height = bottomInt - topInt,
        )
    }
}
