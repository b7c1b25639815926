package dev.telsalio.core

/**
 * Decides whether a recognized line touches one of the region's edges, and so may be cut off
 * there.
 */
object ZoneEdge {

    /** Distance in pixels from an edge within which a line counts as touching it. */
    fun allowance(context: LayoutContext, config: EngineConfig): Double =
        config.zoneEdgeLineHeights * context.lineHeightPixels +
            config.comparisonEpsilon

    /**
     * The box is measured from the region's left edge at x = 0. An allowance of 0.5 line heights ×
     * 20 px + 0.01 counts a left of up to 10.01 px as cut.
     */
    fun isCutOnLeft(line: RecognizedLine, context: LayoutContext, config: EngineConfig): Boolean =
        line.box.left <= allowance(context, config)

    fun isCutOnRight(line: RecognizedLine, context: LayoutContext, config: EngineConfig): Boolean {
        val rightEdge = context.regionWidth
        // The gap between the line's right end and the region width is measured against the same
        // allowance.
        return rightEdge - (line.box.left + line.box.width) <= allowance(context, config)
    }

    fun isCutOnTop(line: RecognizedLine, context: LayoutContext, config: EngineConfig): Boolean =
        line.box.top <= allowance(context, config)

    /**
     * The bottom gap is measured against the caller-supplied imageHeight, not a value from the
     * context.
     */
    fun isCutOnBottom(line: RecognizedLine, imageHeight: Int, context: LayoutContext, config: EngineConfig): Boolean =
        imageHeight - (line.box.top + line.box.height) <= allowance(context, config)
}
