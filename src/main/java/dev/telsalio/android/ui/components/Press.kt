package dev.telsalio.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

/**
 * Fade length in milliseconds, used for both the press and the release transition.
 */
private const val PRESS_MILLISECONDS = 120

/**
 * Draws a clipped press-state fill behind the receiving composable, with an optional border.
 *
 * This modifier does not attach click handling or semantics. Use [pressableSurface]
 * when the surface itself is the tap target.
 */
@Composable
fun Modifier.pressFill(
    shape: Shape,
    normal: Color,
    pressed: Color,
    interactionSource: InteractionSource,
    border: BorderStroke? = null,
): Modifier {
    // Only presses emitted into this source by whichever modifier shares it are seen; this
    // modifier emits none itself.
    val isPressed by interactionSource.collectIsPressedAsState()
    val animatedColor by animateColorAsState(
        targetValue = if (isPressed) pressed else normal,
        animationSpec = tween(durationMillis = PRESS_MILLISECONDS),
        label = "pressFill",
    )
    // Clipping first keeps the filled rect inside the shape; the border follows the same shape and
    // is drawn over the fill.
    return clip(shape)
        .drawBehind { drawRect(animatedColor) }
        .then(if (border != null) Modifier.border(border, shape) else Modifier)
}

/**
 * Clickable surface with a short color fade on press, no ripple and no scale.
 *
 * Applies the given semantic role to the click target.
 */
@Composable
fun Modifier.pressableSurface(
    shape: Shape,
    normal: Color,
    pressed: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    border: BorderStroke? = null,
): Modifier {
    // The same remembered source must feed both pressFill and clickable, or presses never reach
    // the fill and its color never changes.
    val interactionSource = remember { MutableInteractionSource() }
    return pressFill(
        shape = shape,
        normal = normal,
        pressed = pressed,
        interactionSource = interactionSource,
        border = border,
    ).clickable(
        interactionSource = interactionSource,
        indication = null, // no ripple
        enabled = enabled,
        role = role,
        onClick = onClick,
    )
}
