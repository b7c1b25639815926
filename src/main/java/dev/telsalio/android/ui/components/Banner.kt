/*
 * Draws a message tagged with a BannerKind in one of two styles. Banner is a full-width row on a
 * rounded glass background that fades in on first composition. It shows the kind's icon in an
 * IconCircle, the text and any trailing actions the caller supplies. DimmedBanner is a plainer row
 * capped at a maximum width, with a bare icon tinted by the kind's onDimmed colour and larger grey
 * text. Both read iconRes from the kind, but only Banner uses its circle style.
 */
package dev.telsalio.android.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink

private const val FADE_IN_MILLISECONDS = 160

private val BannerIconCircle = 32.dp
private val DimmedIconSize = 26.dp
/**
 * The body style enlarged to 20sp text on a 28sp line height.
 */
private val DimmedTextStyle = TelsaLioType.body.copy(fontSize = 20.sp, lineHeight = 28.sp)

@Composable
fun Banner(
    text: String,
    kind: BannerKind,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Fades the banner in once, on first composition.
    var isShown by remember { mutableStateOf(false) }
    // The constant key runs this effect once, after the first frame has drawn at opacity 0, so the
    // fade starts from invisible; later recompositions don't restart it.
    LaunchedEffect(Unit) { isShown = true }
    // Moves from 0 to 1 over 160 ms once isShown flips, then stays at 1.
    val opacity by animateFloatAsState(
        targetValue = if (isShown) 1f else 0f,
        animationSpec = tween(durationMillis = FADE_IN_MILLISECONDS),
        label = "bannerFade",
    )
    // The alpha is set inside graphicsLayer before background, so the glass fill and all children
    // fade together, and opacity is read at draw time rather than on each recomposition.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = opacity }
            .background(glass, RoundedCornerShape(Radius.card))
            .padding(start = 10.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        IconCircle(
            iconRes = kind.iconRes,
            size = BannerIconCircle,
            kind = kind.circle,
            iconSize = 18.dp,
        )
        // The text takes the leftover width only when actions exist, which pushes them to the
        // row's end; otherwise it sits just after the icon.
        Text(
            text = text,
            modifier = if (actions != null) Modifier.weight(1f) else Modifier,
            color = ink,
            style = TelsaLioType.button,
        )
        if (actions != null) {
            actions()
        }
    }
}

@Composable
fun DimmedBanner(
    text: String,
    kind: BannerKind,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.widthIn(max = Size.dimmedBannerMaxWidth),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(kind.iconRes),
            contentDescription = null,
            modifier = Modifier.size(DimmedIconSize),
            tint = kind.onDimmed,
        )
        // Weighted text always fills what the icon leaves, wrapping within the width cap.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = disabledFg,
            style = DimmedTextStyle,
        )
    }
}
