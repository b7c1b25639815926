/*
 * Layers three pieces in one full-size Box: an optional outline of the capture region, a status
 * pill at the top with OCR timing and frame rate, and a translucent panel at the bottom listing
 * recognised rows above a stop button. Everything shown is read from the ReadingPreviewState the
 * caller passes in. The screen keeps no state of its own, so it changes only when the caller
 * supplies new values. Stopping is handed back through the onStop callback. Each row's text goes
 * through rowText, which adds the speaker's name only when one is present.
 */
package dev.telsalio.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.camera.RegionFrame
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.StatusPill
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.core.ViewRect
import dev.telsalio.session.ReadRow
import dev.telsalio.session.ReadingPreviewState

/**
 * The live-text screen: the captured game surface with recognised dialogue
 * rows shown as OCR produces them.
 */
@Composable
fun LiveTextScreen(
    state: ReadingPreviewState,
    regionRect: ViewRect?,
    onStop: () -> Unit,
) {
    // Box draws its children in order, so the region frame sits beneath the readout and the panel
    // that come after it.
    Box(modifier = Modifier.fillMaxSize()) {
        // With a null regionRect no outline is drawn, and the readout and panel still appear as
        // usual.
        if (regionRect != null) {
            RegionFrame(regionRect)
        }

        // Performance readout: live OCR timing and frame rate.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .systemBarsPadding()
                .fillMaxWidth()
                .padding(horizontal = Spacing.large, vertical = Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both numbers are formatted through string resources, so their units and number
            // format come from those strings rather than from this code.
            StatusPill(
                label = stringResource(R.string.status_reading),
                values = listOf(
                    stringResource(R.string.live_ocr_milliseconds, state.ocrMilliseconds),
                    stringResource(R.string.live_frames_per_second, state.framesPerSecond),
                ),
            )
        }

        // Dialogue rows over a translucent strip.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .systemBarsPadding()
                .fillMaxWidth()
                .padding(Spacing.large)
                .background(glass, RoundedCornerShape(Radius.dialog))
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // An empty row list shows a waiting message in place of an empty list, so the panel
            // still has text above the button.
            if (state.rows.isEmpty()) {
                Text(
                    text = stringResource(R.string.live_waiting),
                    style = TelsaLioType.body,
                    color = ink2,
                )
            } else {
                // The height cap stops a long run of rows from pushing the stop button off screen.
                // Once the rows need more than 220 dp, they scroll inside the panel instead.
                LazyColumn(
                    modifier = Modifier.heightIn(max = RowsMaxHeight),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    // No key is given here, so items are tracked by their position in state.rows.
                    items(state.rows) { row ->
                        Text(
                            text = rowText(row),
                            style = TelsaLioType.body,
                            color = ink,
                        )
                    }
                }
            }
            // The button sits after both branches, so it stays at the bottom of the panel whether
            // or not any rows have arrived yet.
            GamePrimaryButton(
                text = stringResource(R.string.live_stop),
                onClick = onStop,
                modifier = Modifier.fillMaxWidth(),
                size = ButtonSize.Inline,
            )
        }
    }
}

/** One dialogue row, prefixed with the speaker's name when it is known. */
@Composable
private fun rowText(row: ReadRow): String =
    row.speakerName?.let { speaker ->
        stringResource(R.string.live_row_with_speaker, speaker, row.text)
    } ?: row.text

/**
 * Upper limit on the height of the row list, applied through heightIn.
 */
private val RowsMaxHeight = 220.dp
