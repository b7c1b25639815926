/*
 * Runs a full-screen editor in which the user drags a rectangular zone over a centered picture and
 * then saves or cancels it. The zone is stored as left, top, right and bottom fractions of that
 * picture, and `pictureAspect()` gives the picture's width-to-height ratio. On each drag, the
 * touch start goes into `hitTarget` to choose a handle, the body or nothing, and each movement
 * goes into `dragged` to produce a clamped new rectangle. That rectangle becomes `rect` state,
 * which the canvas redraws as scrim, frame and handles, and Save passes it to `onSave`.
 */
package dev.telsalio.android.ui.camera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size as GeometrySize
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.HintPill
import dev.telsalio.android.ui.components.pictureAspect
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.scrimZone
import dev.telsalio.core.ViewRect
import kotlin.math.abs

/**
 * Smallest zone width, as a fraction of picture width, that edge and corner drags keep between
 * left and right.
 */
const val MIN_WIDTH_FRACTION = 0.10f

const val MIN_HEIGHT_FRACTION = 0.06f

/**
 * Limits a handle's hit box to this share of the zone's smaller pixel side. On a tiny zone, its
 * center then lies outside every handle box and still selects Move.
 */
private const val MAX_HANDLE_SHARE = 0.34f

/**
 * Handle drawing sizes in dp; each ring value is the ink outline drawn around a lime fill.
 */
internal val CornerHandleRadius = 9.dp

internal val CornerHandleRing = 2.dp

internal val EdgeHandleLong = 32.dp

internal val EdgeHandleShort = 10.dp

internal val EdgeHandleRing = 2.dp

/**
 * On equal distances `hitTarget` keeps the earlier handle, because it replaces only on a strictly
 * smaller distance, so corners win ties over edges.
 */
private val HandleTargets = listOf(
    DragTarget.TopLeft, DragTarget.TopRight, DragTarget.BottomLeft, DragTarget.BottomRight,
    DragTarget.Top, DragTarget.Bottom, DragTarget.Left, DragTarget.Right,
)

@Composable
fun ZoneEditor(
    initialRect: ViewRect,
    onSave: (ViewRect) -> Unit,
    onCancel: () -> Unit,
) {
    BackHandler(onBack = onCancel)

    // Keyed on `initialRect`, so passing a different starting rectangle discards the edits in
    // progress.
    var rect by remember(initialRect) { mutableStateOf(initialRect) }
    // Read by the gesture closure at drag time rather than captured at the frame it started on.
    val current by rememberUpdatedState(rect)
    // The aspect is width over height, so the picture's height is its width divided by this value.
    val picture = pictureAspect()
    val density = LocalDensity.current
    // Converted to pixels because `hitTarget` compares its box against pixel distances.
    val handleTouchPx = with(density) { Size.handleTouchTarget.toPx() }
    val shapes = remember(density) { EditorShapes(density.density) }

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(picture) {
                    // Set once at drag start and reused for every move of that gesture, then reset
                    // on end or cancel. Keying `pointerInput` on `picture` restarts the detector
                    // when the aspect changes.
                    var target = DragTarget.None
                    // The picture is fitted to the canvas and centered, and touches are turned
                    // into fractions of it. Example: a 1000×1000 canvas with aspect 2 gives width
                    // 1000, height 500 and top 250, so a touch at (500, 250) becomes (0.5, 0).
                    detectDragGestures(
                        onDragStart = { start ->
                            val pictureWidth = minOf(size.width.toFloat(), size.height * picture)
                            val pictureHeight = pictureWidth / picture
                            val pictureLeft = (size.width - pictureWidth) / 2f
                            val pictureTop = (size.height - pictureHeight) / 2f
                            target = hitTarget(
                                rect = current,
                                point = Offset(
                                    (start.x - pictureLeft) / pictureWidth,
                                    (start.y - pictureTop) / pictureHeight,
                                ),
                                pictureWidth = pictureWidth,
                                pictureHeight = pictureHeight,
                                hitBoxPixels = handleTouchPx,
                            )
                        },
                        onDragEnd = { target = DragTarget.None },
                        onDragCancel = { target = DragTarget.None },
                        onDrag = { change, amount ->
                            change.consume()
                            val pictureWidth = minOf(size.width.toFloat(), size.height * picture)
                            rect = dragged(
                                rect = current,
                                target = target,
                                deltaX = amount.x / pictureWidth,
                                deltaY = amount.y / (pictureWidth / picture),
                            )
                        },
                    )
                },
        ) {
            // Repeats the gesture code's fit-and-center layout; the two must match, or drawn
            // handles and hit areas drift apart.
            val bounds = rect
            val pictureWidth = minOf(size.width, size.height * picture)
            val pictureHeight = pictureWidth / picture
            val pictureLeft = (size.width - pictureWidth) / 2f
            val pictureTop = (size.height - pictureHeight) / 2f
            val left = pictureLeft + bounds.left * pictureWidth
            val top = pictureTop + bounds.top * pictureHeight
            val right = pictureLeft + bounds.right * pictureWidth
            val bottom = pictureTop + bounds.bottom * pictureHeight

            // Four non-overlapping bands: full-width strips above and below the zone, then side
            // strips spanning only its height. The zone itself stays unshaded.
            drawRect(scrimZone, Offset.Zero, GeometrySize(size.width, top))
            drawRect(scrimZone, Offset(0f, bottom), GeometrySize(size.width, size.height - bottom))
            drawRect(scrimZone, Offset(0f, top), GeometrySize(left, bottom - top))
            drawRect(scrimZone, Offset(right, top), GeometrySize(size.width - right, bottom - top))

            drawRoundRect(
                color = lime,
                topLeft = Offset(left, top),
                size = GeometrySize(right - left, bottom - top),
                cornerRadius = shapes.corner,
                style = shapes.frameStroke,
            )

            // Edge handles sit at the midpoints of each side, and corners are drawn afterwards so
            // they paint over anything beneath them.
            val midX = (left + right) / 2f
            val midY = (top + bottom) / 2f
            drawEdgeHandle(shapes, midX, top, horizontal = true)
            drawEdgeHandle(shapes, midX, bottom, horizontal = true)
            drawEdgeHandle(shapes, left, midY, horizontal = false)
            drawEdgeHandle(shapes, right, midY, horizontal = false)
            drawCornerHandle(shapes, left, top)
            drawCornerHandle(shapes, right, top)
            drawCornerHandle(shapes, left, bottom)
            drawCornerHandle(shapes, right, bottom)
        }

        // Only the overlay controls are inset from the system bars; the canvas stays full screen,
        // so picture coordinates are unaffected.
        Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            HintPill(
                stringResource(R.string.adjust_zone_hint),
                iconRes = R.drawable.ic_open_with,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(Size.overlayInset)
                    .fillMaxWidth(0.62f),
            )
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(Size.overlayInset),
                horizontalArrangement = Arrangement.spacedBy(Size.railGap),
                verticalAlignment = Alignment.Top,
            ) {
                GameSecondaryButton(stringResource(R.string.cancel), onCancel, size = ButtonSize.Inline)
                GamePrimaryButton(
                    stringResource(R.string.adjust_zone_save),
                    onClick = { onSave(rect) },
                    size = ButtonSize.Dialog,
                    iconRes = R.drawable.ic_check,
                )
            }
        }

    }
}

/**
 * A larger ink disc goes down first, and the lime disc on top leaves a ring of width `cornerRing`
 * as an outline.
 */
private fun DrawScope.drawCornerHandle(shapes: EditorShapes, x: Float, y: Float) {
    val center = Offset(x, y)
    drawCircle(ink, radius = shapes.cornerRadius + shapes.cornerRing, center = center)
    drawCircle(lime, radius = shapes.cornerRadius, center = center)
}

/**
 * Horizontal handles are long along x and short along y, and vertical ones swap the two. The ink
 * shape is grown by `ring` on every side to frame the lime one.
 */
private fun DrawScope.drawEdgeHandle(shapes: EditorShapes, midX: Float, midY: Float, horizontal: Boolean) {
    val length = if (horizontal) shapes.edgeLong else shapes.edgeShort
    val breadth = if (horizontal) shapes.edgeShort else shapes.edgeLong
    val ring = shapes.edgeRing
    val left = midX - length / 2f
    val top = midY - breadth / 2f
    drawRoundRect(
        ink, Offset(left - ring, top - ring),
        GeometrySize(length + ring * 2f, breadth + ring * 2f), shapes.corner,
    )
    drawRoundRect(lime, Offset(left, top), GeometrySize(length, breadth), shapes.corner)
}

/**
 * Normalized x of a handle; `Top`, `Bottom` and non-handle targets fall to the horizontal center.
 */
private fun handleX(rect: ViewRect, target: DragTarget): Float = when (target) {
    DragTarget.TopLeft, DragTarget.BottomLeft, DragTarget.Left -> rect.left
    DragTarget.TopRight, DragTarget.BottomRight, DragTarget.Right -> rect.right
    else -> (rect.left + rect.right) / 2f
}

private fun handleY(rect: ViewRect, target: DragTarget): Float = when (target) {
    DragTarget.TopLeft, DragTarget.TopRight, DragTarget.Top -> rect.top
    DragTarget.BottomLeft, DragTarget.BottomRight, DragTarget.Bottom -> rect.bottom
    else -> (rect.top + rect.bottom) / 2f
}

/**
 * `point` is in picture fractions, and offsets are scaled back to pixels so distances are not
 * stretched by the aspect. A handle qualifies when both axis offsets fit within `cap`, a square
 * box, and the nearest qualifying handle wins. Otherwise a point inside the zone gives Move, and
 * any other point gives None. Example: a 48 px touch target on a 200 px zone gives cap = min(24,
 * 68) = 24.
 */
fun hitTarget(
    rect: ViewRect,
    point: Offset,
    pictureWidth: Float,
    pictureHeight: Float,
    hitBoxPixels: Float,
): DragTarget {
    // On a 50 px zone the cap becomes 50 × 0.34 = 17 px, even with a larger touch target.
    val cap = minOf(
        hitBoxPixels / 2f,
        minOf(
            (rect.right - rect.left) * pictureWidth,
            (rect.bottom - rect.top) * pictureHeight,
        ) * MAX_HANDLE_SHARE,
    )

    var best = DragTarget.None
    var bestDistance = Float.MAX_VALUE
    for (handle in HandleTargets) {
        val deltaX = (handleX(rect, handle) - point.x) * pictureWidth
        val deltaY = (handleY(rect, handle) - point.y) * pictureHeight
        if (abs(deltaX) > cap || abs(deltaY) > cap) continue
        val distance = kotlin.math.hypot(deltaX, deltaY)
        if (distance < bestDistance) {
            bestDistance = distance
            best = handle
        }
    }
    if (best != DragTarget.None) return best

    // The ranges are inclusive, so a point exactly on the border but outside every handle box
    // still counts as Move.
    return if (point.x in rect.left..rect.right && point.y in rect.top..rect.bottom) {
        DragTarget.Move
    } else {
        DragTarget.None
    }
}

// Like coerceIn, but a low bound above the high one collapses to the high bound instead of throwing.
private fun Float.clampedTo(low: Float, high: Float): Float =
    coerceIn(minOf(low, high), high)

/**
 * Keeps left at or above 0 and at least `MIN_WIDTH_FRACTION` short of right. Example: left 0.2,
 * right 0.35 and delta 0.1 give 0.3, which is clamped to 0.25.
 */
private fun newLeft(rect: ViewRect, delta: Float): Float =
    (rect.left + delta).clampedTo(0f, rect.right - MIN_WIDTH_FRACTION)

/**
 * Mirror of `newLeft`: right stays at or below 1 and at least the minimum width past left.
 */
private fun newRight(rect: ViewRect, delta: Float): Float =
    (rect.right + delta).clampedTo(rect.left + MIN_WIDTH_FRACTION, 1f)

/**
 * Same rule vertically, using `MIN_HEIGHT_FRACTION` against the bottom edge.
 */
private fun newTop(rect: ViewRect, delta: Float): Float =
    (rect.top + delta).clampedTo(0f, rect.bottom - MIN_HEIGHT_FRACTION)

private fun newBottom(rect: ViewRect, delta: Float): Float =
    (rect.bottom + delta).clampedTo(rect.top + MIN_HEIGHT_FRACTION, 1f)

/**
 * Carries one drag movement to the rectangle, clamped so the emitted zone never inverts or
 * leaves the capture.
 */
fun dragged(rect: ViewRect, target: DragTarget, deltaX: Float, deltaY: Float): ViewRect =
    when (target) {
        // A drag that began outside both the zone and its handles leaves the rectangle unchanged.
        DragTarget.None -> rect
        // Both shifts are clamped so the whole rectangle slides without resizing. Example: left
        // 0.1 with deltaX −0.3 allows only −0.1, which stops the zone at the picture's left edge.
        DragTarget.Move -> {
            val allowedX = deltaX.clampedTo(-rect.left, 1f - rect.right)
            val allowedY = deltaY.clampedTo(-rect.top, 1f - rect.bottom)
            ViewRect(
                rect.left + allowedX,
                rect.top + allowedY,
                rect.right + allowedX,
                rect.bottom + allowedY,
            )
        }
        // Corner drags combine two single-edge helpers. Each helper reads the incoming rectangle,
        // so the two axes are clamped independently.
        DragTarget.TopLeft -> rect.copy(left = newLeft(rect, deltaX), top = newTop(rect, deltaY))
        DragTarget.TopRight -> rect.copy(right = newRight(rect, deltaX), top = newTop(rect, deltaY))
        DragTarget.BottomLeft -> rect.copy(left = newLeft(rect, deltaX), bottom = newBottom(rect, deltaY))
        DragTarget.BottomRight -> rect.copy(right = newRight(rect, deltaX), bottom = newBottom(rect, deltaY))
        DragTarget.Left -> rect.copy(left = newLeft(rect, deltaX))
        DragTarget.Right -> rect.copy(right = newRight(rect, deltaX))
        DragTarget.Top -> rect.copy(top = newTop(rect, deltaY))
        DragTarget.Bottom -> rect.copy(bottom = newBottom(rect, deltaY))
    }
