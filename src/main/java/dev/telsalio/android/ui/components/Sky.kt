package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import dev.telsalio.android.ui.theme.SkyBrush

/**
 * Low alphas let the gradient show through. Near clouds are a little more opaque than the far one.
 */
private val CloudNear = Color.White.copy(alpha = 0.26f)
private val CloudFar = Color.White.copy(alpha = 0.20f)

/**
 * The shared sky surface: the sky gradient with soft white cloud ovals drawn
 * behind the content. Children sit above the art inside the content slot.
 */
@Composable
fun SkyBackground(
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  // The background comes before drawBehind, so the ovals paint over the gradient but under the
  // children. All offsets and sizes are fractions of the box.
  Box(
    modifier = modifier
      .background(SkyBrush)
      .drawBehind {
        // One far cloud near the top, two near clouds along the bottom edge.
        drawOval(
          color = CloudFar,
          topLeft = Offset(size.width * 0.72f, size.height * 0.10f),
          size = Size(size.width * 0.55f, size.height * 0.30f),
        )
        // Starts left of the edge and reaches 0.82 + 0.40 = 1.22 heights, past the bottom.
        drawOval(
          color = CloudNear,
          topLeft = Offset(-size.width * 0.05f, size.height * 0.82f),
          size = Size(size.width * 0.52f, size.height * 0.40f),
        )
        // Spans 0.38–1.00 widths, overlapping the previous cloud from 0.38 to 0.47, where the
        // alphas stack.
        drawOval(
          color = CloudNear,
          topLeft = Offset(size.width * 0.38f, size.height * 0.86f),
          size = Size(size.width * 0.62f, size.height * 0.36f),
        )
      },
    contentAlignment = Alignment.TopStart,
    content = content,
  )
}
