/*
 * Groups fixed inclusive bounds under layout inference, commit confidence and passage keys, using
 * ClosedFloatingPointRange for fractional values and IntRange for whole-number counts.
 */
package dev.telsalio.core

import kotlin.ranges.ClosedFloatingPointRange

/** Bounds applied by recognition and calibration. */
object RecognitionLimits {
    // Layout inference.
    val rowHeightMinimum: ClosedFloatingPointRange<Double> = 0.3..0.9
    val blockGapLineHeights: ClosedFloatingPointRange<Double> = 1.0..5.0
    val nameMaximumWords: IntRange = 1..5
    val columnWindowRows: IntRange = 10..60
    val columnMinimumRows: IntRange = 3..20
    val capitalsMinimumLetters: IntRange = 2..10

    // Commit confidence.
    val singleSightingConfidence: ClosedFloatingPointRange<Double> = 0.6..1.0
    val singleSightingMinimumLetters: IntRange = 4..20

    // Passage keys.
    val confirmFrames: IntRange = 1..5
    /**
     * Both ends are inclusive, so 0.5 and 5.0 each fall inside this range.
     */
    val repeatGap: ClosedFloatingPointRange<Double> = 0.5..5.0
}
