/*
 * Renders the camera-permission gate: a header icon, a title and explanation, a card of three
 * illustrated steps, and one primary button. The single isDenied flag drives both the title and
 * the button, so the same screen serves the first request and the denied case. GateInfoLayout
 * receives the header as its first lambda and the body as its trailing lambda. StepsCard builds
 * the card by stacking StepRow calls, each pairing an icon resource with a string resource.
 */
package dev.telsalio.android.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.account.GateInfoLayout
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.CircleKind
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.IconCircle
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2

/**
 * Holds no state of its own: the caller supplies isDenied and handles whichever callback fires.
 * For example, isDenied = true shows the denied title and a button wired to onOpenSettings, and
 * onContinue is then never invoked.
 */
@Composable
fun CameraPermissionScreen(
    isDenied: Boolean,
    onContinue: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    GateInfoLayout(
        // Header shown above the gate content
        {
            IconCircle(
                iconRes = R.drawable.ic_tv,
                size = 64.dp,
                kind = CircleKind.Neutral,
                iconSize = 32.dp,
            )
        },
    ) {
        Text(
            stringResource(
                if (isDenied) R.string.permission_denied_title else R.string.permission_title
            ),
            style = TelsaLioType.headline,
            color = ink,
            maxLines = 2,
        )
        Text(
            stringResource(R.string.permission_explanation),
            style = TelsaLioType.bodyM,
            color = ink2,
        )
        StepsCard()
        GamePrimaryButton(
            text = stringResource(
                if (isDenied) R.string.permission_open_settings else R.string.permission_continue
            ),
            onClick = if (isDenied) onOpenSettings else onContinue,
            size = ButtonSize.Inline,
        )
    }
}

@Composable
private fun StepsCard() {
    // Background is applied before padding, so the rounded card spans the full width and the rows
    // sit inset by Spacing.small inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(card, RoundedCornerShape(Radius.card))
            .padding(Spacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of these three calls is the order the steps appear on screen.
        StepRow(R.drawable.ic_tv, R.string.permission_step_aim)
        StepRow(R.drawable.ic_crop_free, R.string.permission_step_zone)
        StepRow(R.drawable.ic_record_voice_over, R.string.permission_step_listen)
    }
}

@Composable
private fun StepRow(iconRes: Int, textRes: Int) {
    // This padding adds to the card's own Spacing.small inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.medium, vertical = Spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Step icons use a smaller circle and glyph than the 64.dp header icon, so they read as
        // secondary.
        IconCircle(
            iconRes = iconRes,
            size = 32.dp,
            kind = CircleKind.Neutral,
            iconSize = 18.dp,
        )
        Text(
            stringResource(textRes),
            style = TelsaLioType.bodyM,
            color = ink,
        )
    }
}
