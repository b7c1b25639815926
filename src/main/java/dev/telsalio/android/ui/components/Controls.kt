/*
 * Themed Material 3 colour sets for sliders, switches and outlined text fields, plus a custom
 * slider track and thumb and an animated progress bar. The colour functions only pass theme
 * colours into the Material defaults builders. The slider tick colours are transparent, and
 * GameSliderTrack paints its own filled portion from the SliderState value. GameSliderTrack and
 * GameProgressBar work the same way: a line-coloured rounded background, then an ink rounded rect
 * whose width is the filled fraction of the full width.
 */
package dev.telsalio.android.ui.components

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.disabledBg
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.line
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.surface

/**
 * Sets the track's height, and GameSliderTrack also uses it as the corner radius of the filled
 * portion.
 */
private val SliderTrackHeight = 4.dp

private val SliderThumbSize = 20.dp

@Composable
fun telsaLioSliderColors(): SliderColors = SliderDefaults.colors(
    thumbColor = ink,
    activeTrackColor = ink,
    activeTickColor = Color.Transparent,
    inactiveTrackColor = line,
    inactiveTickColor = Color.Transparent,
    disabledThumbColor = disabledFg,
    disabledActiveTrackColor = disabledFg,
    disabledActiveTickColor = Color.Transparent,
    disabledInactiveTrackColor = line,
    disabledInactiveTickColor = Color.Transparent
)

/**
 * The whole track is one Box: the background modifier paints the unfilled pill, and drawBehind
 * then paints the filled part on top of it, starting at the left edge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameSliderTrack(
    sliderState: SliderState,
    enabled: Boolean
) {
    val trackShape = RoundedCornerShape(percent = 50)
    // Converted to pixels during composition with the current density, because drawBehind needs
    // pixel radii.
    val cornerSizePx = with(LocalDensity.current) { SliderTrackHeight.toPx() }
    val cornerRadius = CornerRadius(cornerSizePx, cornerSizePx)
    val activeColor = if (enabled) ink else disabledFg
    Box(
        Modifier
            .fillMaxWidth()
            .height(SliderTrackHeight)
            .background(line, trackShape)
            .drawBehind {
                // The state is read inside the draw lambda, so a value change only redraws the
                // track and does not recompose it.
                val range = sliderState.valueRange
                // Maps the value to a 0..1 share of the range, for example range 0..10 and value
                // 2.5 give 0.25, so the ink rect covers a quarter of the width; values outside the
                // range are clamped.
                val fraction = ((sliderState.value - range.start) / (range.endInclusive - range.start))
                    .coerceIn(0f, 1f)
                drawRoundRect(
                    color = activeColor,
                    size = Size(size.width * fraction, size.height),
                    cornerRadius = cornerRadius
                )
            }
    )
}

/**
 * The thumb is a plain 20 dp circle in ink, or in the disabled colour when enabled is false.
 */
@Composable
fun GameSliderThumb(enabled: Boolean) {
    Box(
        Modifier.size(SliderThumbSize).background(if (enabled) ink else disabledFg, CircleShape)
    )
}

@Composable
fun telsaLioSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = ink,
    checkedTrackColor = lime,
    checkedBorderColor = lime,
    uncheckedThumbColor = bg,
    uncheckedTrackColor = line,
    uncheckedBorderColor = line,
    disabledCheckedThumbColor = surface,
    disabledCheckedTrackColor = disabledBg,
    disabledCheckedBorderColor = disabledBg,
    disabledUncheckedThumbColor = surface,
    disabledUncheckedTrackColor = disabledBg,
    disabledUncheckedBorderColor = disabledBg
)

@Composable
fun telsaLioTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = bg,
    unfocusedContainerColor = bg,
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    cursorColor = ink,
    focusedBorderColor = ink,
    unfocusedBorderColor = line,
    focusedLabelColor = ink,
    unfocusedLabelColor = ink2
)

/**
 * Duration of the fill animation each time progress changes.
 */
private const val PROGRESS_MILLISECONDS = 180

private val ProgressHeight = 6.dp

@Composable
fun GameProgressBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    // Animates toward the clamped target with an ease-out curve, so a progress of 1.4 settles at a
    // full bar and a jump from 0.2 to 0.6 glides over 180 ms.
    val fill by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = PROGRESS_MILLISECONDS, easing = EaseOut),
        label = "progress"
    )
    Box(
        modifier
            .fillMaxWidth()
            .height(ProgressHeight)
            .background(line, RoundedCornerShape(Radius.progress))
            .drawBehind {
                // Uses the same Radius.progress as the background shape, converted by the draw
                // scope's density, so the fill's corners match the track's.
                val cornerSizePx = Radius.progress.toPx()
                val cornerSize = CornerRadius(cornerSizePx, cornerSizePx)
                // The animated fill is read here in the draw phase, so each animation frame only
                // redraws the bar.
                drawRoundRect(
                    color = ink,
                    size = Size(size.width * fill, size.height),
                    cornerRadius = cornerSize
                )
            }
    )
}
