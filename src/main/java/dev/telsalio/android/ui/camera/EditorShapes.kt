/*
 * Turns theme and handle size constants into scaled drawing sizes for the region overlay, each
 * being the constant's raw value times scale, so scale 2 doubles them all.
 */
package dev.telsalio.android.ui.camera

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke

import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing

/** The region overlay's shape sizes, multiplied by the given scale. */
internal class EditorShapes(scale: Float) {
    /**
     * Every size is computed once at construction, so a different scale needs a new instance.
     */
    val frameStroke = Stroke(width = Spacing.regionFrameStroke.value * scale)
    val corner = CornerRadius(Radius.handle.value * scale)
    val cornerRadius = CornerHandleRadius.value * scale
    val cornerRing = CornerHandleRing.value * scale
    val edgeLong = EdgeHandleLong.value * scale
    val edgeShort = EdgeHandleShort.value * scale
    val edgeRing = EdgeHandleRing.value * scale
}
