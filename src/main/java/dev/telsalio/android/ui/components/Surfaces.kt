package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.telsalio.android.ui.theme.line as Line

/**
 * Circle filled with the kind's fill colour, holding an icon tinted with the
 * kind's tint. Neutral circles also get a thin line-coloured border.
 */
@Composable
fun IconCircle(
  iconRes: Int,
  size: Dp,
  kind: CircleKind,
  modifier: Modifier = Modifier,
  iconSize: Dp = size * 0.55f,
) {
  // The border follows the fill in the chain, so it draws over the fill's edge. Other kinds get an
  // empty Modifier and no border. With the default icon size, a 40.dp circle holds a 22.dp icon.
  Box(
    modifier = modifier
      .size(size)
      .background(kind.fill, CircleShape)
      .then(
        if (kind == CircleKind.Neutral)
          Modifier.border(BorderStroke(1.dp, Line), CircleShape)
        else Modifier
      ),
    contentAlignment = Alignment.Center,
  ) {
    // A null description marks the icon as decorative for accessibility services.
    Icon(painterResource(iconRes), contentDescription = null,
      modifier = Modifier.size(iconSize), tint = kind.tint)
  }
}

/** Large icon circle used for empty states. */
@Composable
fun EmptyStateCircle(iconRes: Int, modifier: Modifier = Modifier, kind: CircleKind = CircleKind.Neutral) =
  IconCircle(iconRes, 120.dp, kind, modifier, 52.dp)
