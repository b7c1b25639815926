/*
 * Renders the first calibration step by filling the screen with a Box and placing one
 * CalibrationPanel inside it, labelled step 1 of 2. The screen keeps no state of its own: the
 * count arrives from the caller and both button clicks go straight to the caller's callbacks. The
 * body formats the collecting_counter string with distinctLineCount, so it shows a new number
 * whenever the caller recomposes with a new count.
 */
package dev.telsalio.android.ui.calibration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink

/**
 * Calibration step 1 of 2: shows how many distinct lines have been collected
 * so far, with Finish and Cancel buttons.
 */
@Composable
fun CollectingScreen(
    distinctLineCount: Int,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
) {
    // The Box fills the screen so that the panel's own align(CenterEnd) puts it at the vertical
    // middle of the right edge; TopStart applies only to children without their own alignment.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Both buttons use fillMaxWidth so they match each other's width inside the panel.
        CalibrationPanel(
            step = 1,
            stepCount = 2,
            title = stringResource(R.string.status_collecting),
            caption = stringResource(R.string.collecting_instruction),
            modifier = Modifier.align(Alignment.CenterEnd),
            buttons = {
                GamePrimaryButton(
                    text = stringResource(R.string.collecting_finish),
                    onClick = onFinish,
                    modifier = Modifier.fillMaxWidth(),
                    iconRes = R.drawable.ic_check,
                )
                GameSecondaryButton(
                    text = stringResource(R.string.cancel),
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            body = {
                Text(
                    text = stringResource(R.string.collecting_counter, distinctLineCount),
                    color = ink,
                    style = TelsaLioType.value,
                )
            },
        )
    }
}
