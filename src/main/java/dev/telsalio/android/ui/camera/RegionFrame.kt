/*
 * Draws a lime outline and optional uppercase tag for one region over the camera preview. Region
 * coordinates are picture-normalized and mapped onto screen pixels. The frame and the tag each
 * repeat the same fit math: a picture at pictureAspect is fitted inside the available box and
 * centered. The Canvas draws the outline, while ZoneTag positions its pill in a custom layout pass
 * over the same Box bounds, so both land on the same region.
 */
package dev.telsalio.android.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.telsalio.android.ui.components.pictureAspect
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.onLime
import dev.telsalio.core.ViewRect
import java.util.Locale
import kotlin.math.min

private val TagGap = 4.dp
private val TagVerticalPadding = 3.dp

/**
 * Draws a lime rounded-rect frame for a single region over the camera preview.
 *
 * [viewRect] is in picture-normalized (0..1) coordinates; the frame maps it into this
 * composable's pixel bounds by fitting the picture at [pictureAspect] and centering it:
 * `scale = min(width, height * aspect)`.
 *
 * An optional [tag] is shown as a lime label just above the frame's top-left corner.
 */
@Composable
fun RegionFrame(
    viewRect: ViewRect,
    modifier: Modifier = Modifier,
    tag: String? = null,
) {
    val density = LocalDensity.current
    val pictureAspect = pictureAspect()
    // Keyed on density so the stroke width is recomputed whenever the density changes.
    val stroke = remember(density) {
        Stroke(width = with(density) { Spacing.regionFrameStroke.toPx() })
    }
    val cornerRadius = remember(density) {
        CornerRadius(with(density) { Radius.zoneFrame.toPx() })
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val widthPx = size.width
            val heightPx = size.height
            // The picture's width is capped by the box width or by the height times the aspect.
            // For example, 1080x1920 at aspect 0.75 gives min(1080, 1440) = 1080.
            val scale = min(widthPx, heightPx * pictureAspect)
            val displayWidth = scale
            // Continuing the example, 1080 / 0.75 = 1440 px of picture height, which leaves 480 px
            // of letterbox.
            val displayHeight = displayWidth / pictureAspect
            val offsetX = (widthPx - displayWidth) / 2f
            // Splits the leftover space evenly, so that example gets offsetY = 240 and offsetX =
            // 0.
            val offsetY = (heightPx - displayHeight) / 2f

            val leftPx = offsetX + (viewRect.left * displayWidth)
            val topPx = offsetY + (viewRect.top * displayHeight)
            // Width and height come from the rect's edge differences, which assumes right >= left
            // and bottom >= top.
            val widthOnPicture = (viewRect.right - viewRect.left) * displayWidth
            val heightOnPicture = (viewRect.bottom - viewRect.top) * displayHeight
            drawRoundRect(
                color = lime,
                topLeft = Offset(leftPx, topPx),
                size = Size(widthOnPicture, heightOnPicture),
                cornerRadius = cornerRadius,
                style = stroke,
            )
        }

        if (tag != null) {
            // The fitted aspect is passed in so the tag uses the same fit as the outline.
            ZoneTag(text = tag, viewRect = viewRect, aspect = pictureAspect)
        }
    }
}

/**
 * Draws [text] uppercased as a lime pill placed [TagGap] above the top-left corner of
 * [viewRect], using the same picture fit as [RegionFrame]. The pill is kept from going
 * above the top edge.
 */
@Composable
private fun ZoneTag(
    text: String,
    viewRect: ViewRect,
    aspect: Float,
) {
    val density = LocalDensity.current
    val paddingPx = with(density) { TagGap.roundToPx() }
    // Locale.ROOT keeps the uppercasing independent of the device locale.
    val uppercaseText = text.uppercase(Locale.ROOT)

    Text(
        text = uppercaseText,
        modifier = Modifier
            .layout { measurable, constraints ->
                val tagPlaceable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))

                // The Box passes its own size as the max constraints, so these match the Canvas
                // size used by RegionFrame.
                val expandedWidth = constraints.maxWidth
                val expandedHeight = constraints.maxHeight
                val scale = min(expandedWidth.toFloat(), expandedHeight.toFloat() * aspect)
                val displayWidth = scale
                val displayHeight = displayWidth / aspect
                val offsetX = (expandedWidth - displayWidth) / 2f
                val offsetY = (expandedHeight - displayHeight) / 2f

                val rawX = offsetX + viewRect.left * displayWidth
                val rawY = offsetY + viewRect.top * displayHeight
                val pillX = rawX.toInt()
                // The pill's bottom edge sits TagGap pixels above the region's top. For a top of
                // 100 px, a 20 px pill and a 4 px gap, pillY = 76.
                val pillY = rawY.toInt() - paddingPx - tagPlaceable.height

                // Reports the full box size so the pill's offsets are measured from the same
                // origin as the outline.
                layout(expandedWidth, expandedHeight) {
                    // A region near the top would give a negative y, so the pill is clamped to the
                    // top edge and then overlaps the frame.
                    tagPlaceable.place(pillX, pillY.coerceAtLeast(0))
                }
            }
            .background(lime, RoundedCornerShape(Radius.lineBox))
            .padding(horizontal = Spacing.small, vertical = TagVerticalPadding),
        color = onLime,
        style = TelsaLioType.labelS,
    )
}
