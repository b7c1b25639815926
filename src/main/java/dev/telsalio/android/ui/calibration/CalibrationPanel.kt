package dev.telsalio.android.ui.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.telsalio.android.R
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.line

/** Width of the glass panel. */
private val PanelWidth = 280.dp

/** Height of a [CalibrationPanel] step-progress bar segment. */
private val StepBarHeight = 4.dp

/**
 * Glass panel for the calibration flow: step label, progress bar, heading, optional caption,
 * step-specific body and a column of buttons.
 *
 * @param step current step (1-based) and [stepCount] for the "STEP i/N" + progress bar.
 * @param caption the small line under the heading, or null for none.
 * @param body step-specific content.
 * @param buttons the bottom button column, built by the caller.
 */
@Composable
fun CalibrationPanel(
    step: Int,
    stepCount: Int,
    title: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
    buttons: @Composable ColumnScope.() -> Unit,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    // verticalScroll sits inside the background and border, so the glass frame stays fixed while
    // its contents scroll on short screens.
    Column(
        modifier
            // Outer gap around the panel; inner gap from content to the panel border.
            .systemBarsPadding()
            .padding(Size.railInset)
            .width(PanelWidth)
            .background(glass, RoundedCornerShape(Radius.dialog))
            .border(1.dp, line, RoundedCornerShape(Radius.dialog))
            .verticalScroll(rememberScrollState())
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // Kotlin's uppercase() ignores the device locale, so the translated label is upper-cased
        // the same way everywhere.
        Text(
            stringResource(R.string.calibration_step, step, stepCount).uppercase(),
            style = TelsaLioType.label,
            color = ink2,
        )
        // Progress: one bar per step, filled up to the current one.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Segment i (0-based) is filled when i < step, so step 2 of 4 fills the first two.
            // Step 0 fills none, a step past stepCount fills all, and stepCount 0 draws no bar.
            repeat(stepCount) { i ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(StepBarHeight)
                        .background(if (i < step) ink else line, CircleShape),
                )
            }
        }
        // This top padding adds to the column spacing, setting the heading further from the bar.
        Text(title, style = TelsaLioType.title, color = ink, modifier = Modifier.padding(top = Spacing.small))
        if (caption != null) {
            Text(caption, style = TelsaLioType.bodyS, color = ink2)
        }

        body() // step-specific content

        // With the column spacing on each side, this puts about three Spacing.small between the
        // body and the buttons. When the body is empty, the gap follows the caption or title.
        Spacer(Modifier.height(Spacing.small))
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            content = buttons,
        )
    }
}
