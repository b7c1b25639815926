/*
 * Shows a timed confirmation after a region is saved. RegionSavedOverlay layers a full-screen
 * scrim and the region outline under a centered SavedCard, and adds a warning banner at the bottom
 * when the text is small. One launched coroutine drives the timing. It sets frameVisible to false
 * after the first delay, which removes the scrim, outline and card together, then may wait longer
 * before calling the finish callback. SavedCard only lays out the icon, texts and buttons, and
 * passes clicks to the lambdas it receives.
 */
package dev.telsalio.android.ui.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.camera.RegionFrame
import dev.telsalio.android.ui.components.BannerKind
import dev.telsalio.android.ui.components.Banner
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.CircleKind
import dev.telsalio.android.ui.components.IconCircle
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.scrimDialog
import dev.telsalio.core.ViewRect

import kotlinx.coroutines.delay

// "Region saved" confirmation: dims the screen, outlines the saved region and
// shows a centered card, then continues on its own after a delay (longer when
// the small-text warning banner is shown).
private const val FRAME_VISIBLE_MILLISECONDS = 4_000L
private const val WARNING_EXTRA_MILLISECONDS = 3_000L
private val CardWidth = 400.dp
private val CheckCircleSize = 48.dp
private val CheckIconSize = 26.dp
private val BannerMaxWidth = 620.dp

@Composable
fun RegionSavedOverlay(
    viewRect: ViewRect,
    isTextSmall: Boolean,
    onFinished: () -> Unit,
    onAdjustZone: (ViewRect) -> Unit,
) {
    // The effect below is launched once and never restarted, so this lets it call the latest
    // onFinished the caller passed rather than the one from the first composition.
    val currentOnFinished by rememberUpdatedState(onFinished)

    // Hides the scrim, region frame and card once the first delay has passed.
    var frameVisible by remember { mutableStateOf(true) }

    // Keyed on Unit, so this runs once while the overlay stays in composition, using the
    // isTextSmall value captured on that first composition. Time before currentOnFinished is 4000
    // ms, or 4000 + 3000 = 7000 ms when the text is small.
    LaunchedEffect(Unit) {
        delay(FRAME_VISIBLE_MILLISECONDS)
        frameVisible = false
        if (isTextSmall) delay(WARNING_EXTRA_MILLISECONDS)
        currentOnFinished()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim is drawn before the frame so the outline sits on top of the dimming.
        if (frameVisible) {
            Box(modifier = Modifier.fillMaxSize().background(scrimDialog))
            RegionFrame(viewRect = viewRect)
        }

        // Only this inner box takes system-bar padding. The scrim and frame still cover the whole
        // screen, while the card and banner stay clear of the bars.
        Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            if (frameVisible) {
                SavedCard(
                    onAdjust = { onAdjustZone(viewRect) },
                    onDone = onFinished,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // This is not gated on frameVisible, so in the small-text case the banner stays on
            // screen alone for the extra 3000 ms after the card and scrim are gone.
            if (isTextSmall) {
                Banner(
                    text = stringResource(R.string.text_too_small_warning),
                    kind = BannerKind.Warning,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(Size.overlayInset)
                        .widthIn(max = BannerMaxWidth),
                )
            }
        }
    }
}

@Composable
private fun SavedCard(
    onAdjust: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding, so the rounded fill covers the padded area and the
    // content sits inset within it.
    Column(
        modifier = modifier
            .width(CardWidth)
            .background(bg, RoundedCornerShape(Radius.dialog))
            .padding(Spacing.extraLarge),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        IconCircle(
            iconRes = R.drawable.ic_check,
            size = CheckCircleSize,
            kind = CircleKind.Success,
            iconSize = CheckIconSize,
        )
        // This adds to the column's small spacing, so the gap under the icon is extraSmall plus
        // small on each side of the spacer.
        Spacer(Modifier.height(Spacing.extraSmall))
        Text(
            text = stringResource(R.string.region_saved_title),
            color = ink,
            style = TelsaLioType.titleL,
        )
        Text(
            text = stringResource(R.string.region_saved_label),
            color = ink2,
            style = TelsaLioType.bodyM,
        )
        Spacer(Modifier.height(Spacing.small))
        // Adjust (secondary) | Done (primary, with checkmark).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row width left after the small gap
            // equally.
            GameSecondaryButton(
                text = stringResource(R.string.adjust_zone),
                onClick = onAdjust,
                modifier = Modifier.weight(1f),
                size = ButtonSize.Dialog,
            )
            GamePrimaryButton(
                text = stringResource(R.string.choosing_done),
                onClick = onDone,
                modifier = Modifier.weight(1f),
                size = ButtonSize.Dialog,
                iconRes = R.drawable.ic_check,
            )
        }
    }
}
