/*
 * Draws the game's pill-shaped and round buttons in Compose. Each public button picks its colors
 * from theme tokens and a ButtonSize, then passes them to the private PillButton. PillButton lays
 * out a vertically centred Row on a fully rounded pressableSurface. CircleButton-based buttons put
 * a trailing round icon after the text through CircleIcon. The flat variants centre a FlatLabel
 * with an optional leading icon. Disabled state swaps in the disabled colors, and the enabled flag
 * also goes to pressableSurface.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.theme.*

import java.util.Locale

/**
 * RoundedCornerShape(percent = 50) gives fully round ends at any height. defaultMinSize lets
 * taller content grow the pill instead of clipping it. The default SpaceBetween pushes a label and
 * a trailing icon to opposite ends.
 */
@Composable
private fun PillButton(
    onClick: () -> Unit,
    colors: PillColors,
    modifier: Modifier,
    height: Dp,
    enabled: Boolean,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.SpaceBetween,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier = modifier
        .defaultMinSize(minHeight = height)
        .pressableSurface(
            shape = RoundedCornerShape(percent = 50),
            normal = colors.fill,
            pressed = colors.pressed,
            onClick = onClick,
            enabled = enabled,
            border = colors.border,
        ),
    horizontalArrangement = horizontalArrangement,
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/**
 * The circle scales with size, but the icon inside stays fixed at ButtonIconSize and centred, so
 * only the ring around it grows.
 */
@Composable
private fun CircleIcon(iconRes: Int, circle: Color, tint: Color, size: Dp, modifier: Modifier = Modifier) =
    Box(modifier.size(size).background(circle, CircleShape), Alignment.Center) {
        Icon(painterResource(iconRes), null, Modifier.size(ButtonIconSize), tint)
    }

@Composable
private fun CircleButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    size: ButtonSize,
    enabled: Boolean,
    iconRes: Int,
    fill: Color,
    pressed: Color,
    content: Color,
    circle: Color,
    iconTint: Color,
) {
    // When disabled, fill and pressed are both disabledBg, so a press shows no visual change.
    val colors = if (enabled) PillColors(fill, pressed, content) else PillColors(disabledBg, disabledBg, disabledFg)
    // The circle is smaller than the pill so it sits inset. At a hypothetical 56dp height above
    // buttonSecondary, it is 44dp, leaving 6dp above and below. That gap matches the 6dp end
    // padding below, and the 8dp case matches the 4dp end padding the same way.
    val iconBox = size.height - if (size.height > Size.buttonSecondary) 12.dp else 8.dp
    PillButton(onClick, colors, modifier, size.height, enabled) {
        // weight(1f, fill = false) lets long text shrink and ellipsize so the trailing circle
        // always keeps its room, without stretching short text.
        Text(
            text,
            Modifier.weight(1f, fill = false).padding(start = size.horizontalPadding),
            colors.content, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = size.textStyle,
        )
        CircleIcon(
            iconRes,
            if (enabled) circle else disabledCircle,
            if (enabled) iconTint else bg,
            iconBox,
            Modifier.padding(start = 14.dp, end = if (size.height > Size.buttonSecondary) 6.dp else 4.dp),
        )
    }
}

/**
 * Lime pill with ink text and an ink circle holding a lime icon.
 */
@Composable
fun GamePrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ButtonSize = ButtonSize.Large,
    enabled: Boolean = true,
    iconRes: Int = R.drawable.ic_arrow_forward,
) = CircleButton(text, onClick, modifier, size, enabled, iconRes, lime, limePressed, ink, ink, lime)

/**
 * The inverse of GamePrimaryButton: ink pill with bg text and a lime circle holding an ink icon.
 */
@Composable
fun GameDarkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ButtonSize = ButtonSize.Large,
    enabled: Boolean = true,
    iconRes: Int = R.drawable.ic_arrow_forward,
) = CircleButton(text, onClick, modifier, size, enabled, iconRes, ink, inkPressed, bg, lime, ink)

@Composable
private fun FlatLabel(text: String, style: TextStyle, color: Color, horizontalPadding: Dp, iconRes: Int?) =
    Row(
        Modifier.padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null iconRes draws text only; spacedBy then adds no gap, since there is a single
        // child.
        iconRes?.let { Icon(painterResource(it), null, Modifier.size(ButtonIconSize), color) }
        Text(
            text, Modifier.weight(1f, fill = false),
            color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = style,
        )
    }

@Composable
fun GameSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ButtonSize = ButtonSize.Large,
    enabled: Boolean = true,
    iconRes: Int? = null,
    overCamera: Boolean = false,
) {
    // Every size except Small is forced to the buttonSecondary height, so Large and other sizes
    // render at the same height.
    val height = if (size == ButtonSize.Small) size.height else Size.buttonSecondary
    // Over the camera, the pill uses a glass fill and no border. Elsewhere it gets a 1dp outline
    // that turns disabledBg when disabled. The fill does not change with enabled; only the content
    // and border colors do.
    val colors = PillColors(
        fill = if (overCamera) glass else bg,
        pressed = card,
        content = if (enabled) ink else disabledFg,
        border = if (overCamera) null else BorderStroke(OutlineWidth, if (enabled) line else disabledBg),
    )
    PillButton(onClick, colors, modifier, height, enabled, Arrangement.Center) {
        FlatLabel(
            text, size.textStyle, colors.content,
            if (size == ButtonSize.Small) 16.dp else 22.dp, iconRes,
        )
    }
}

@Composable
fun GameTonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: ButtonSize = ButtonSize.Dialog,
    enabled: Boolean = true,
    iconRes: Int? = null,
) {
    // When disabled, surface is used for both fill and pressed, so pressing shows nothing.
    val colors = if (enabled) PillColors(card, pressed, ink) else PillColors(surface, surface, disabledFg)
    PillButton(onClick, colors, modifier, size.height, enabled, Arrangement.Center) {
        FlatLabel(
            text,
            size.textStyle,
            colors.content,
            if (size == ButtonSize.Small) 16.dp else 22.dp,
            iconRes,
        )
    }
}

@Composable
fun GameTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSky: Boolean = false,
    onDark: Boolean = false,
) {
    // onSky is checked first, so it wins when both flags are set. Its content stays white whatever
    // enabled is.
    val colors = when {
        onSky -> PillColors(ClearSurface, skyChipPressed, Color.White)
        onDark -> PillColors(ClearSurface, inkPressed, if (enabled) bg else ink3)
        else -> PillColors(ClearSurface, card, if (enabled) ink2 else disabledFg)
    }
    // Text buttons have no size parameter and always use buttonSecondary height with the small
    // button type.
    PillButton(onClick, colors, modifier, Size.buttonSecondary, enabled, Arrangement.Center) {
        FlatLabel(text, TelsaLioType.buttonS, colors.content, 14.dp, null)
    }
}

@Composable
fun GameStopPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    overCamera: Boolean = true,
) {
    // The stop pill takes no enabled flag and is always clickable. Its content color stays ink.
    val colors = PillColors(fill = if (overCamera) glass else bg, pressed = pressed, content = ink)
    PillButton(onClick, colors, modifier, Size.buttonCompact, true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleIcon(R.drawable.ic_stop, ink, lime, 28.dp, Modifier.padding(start = 6.dp))
            Text(
                text.uppercase(Locale.ROOT),
                Modifier.padding(start = 10.dp, end = 16.dp),
                colors.content, maxLines = 1,
                style = TelsaLioType.capsStrong,
            )
        }
    }
}

/** Round icon button on a glass fill. */
@Composable
fun GlassIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A fixed buttonCompact circle with glass fill. Only the icon tint reflects the disabled
    // state.
    Box(
        modifier.size(Size.buttonCompact).pressableSurface(
            shape = CircleShape,
            normal = glass,
            pressed = pressed,
            onClick = onClick,
            enabled = enabled,
        ),
        Alignment.Center,
    ) {
        Icon(
            painterResource(iconRes),
            contentDescription,
            Modifier.size(22.dp),
            if (enabled) ink else disabledFg,
        )
    }
}

private val OutlineWidth = 1.dp
private val ButtonIconSize = 20.dp
/**
 * Fully transparent, so text buttons show a fill only through their pressed color.
 */
private val ClearSurface = surface.copy(alpha = 0f)
