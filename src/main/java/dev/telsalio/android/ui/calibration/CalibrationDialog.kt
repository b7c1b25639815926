/*
 * Shows a calibration question as a game dialog frame with no title, holding the message in body
 * text above the shared dialog buttons.
 */
package dev.telsalio.android.ui.calibration

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.telsalio.android.ui.components.DialogButtons
import dev.telsalio.android.ui.components.GameDialogFrame
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink2

/** A calibration question: its message over the cancel and confirm buttons; only a button closes it. */
@Composable
internal fun CalibrationDialog(
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    cancelLabel: String,
    onCancel: () -> Unit,
) = GameDialogFrame(title = null) {
    Text(message, style = TelsaLioType.bodyM, color = ink2)
    // Arguments go to DialogButtons as confirm then cancel, unlike this function's own parameter
    // order.
    DialogButtons(confirmLabel, onConfirm, cancelLabel, onCancel)
}
