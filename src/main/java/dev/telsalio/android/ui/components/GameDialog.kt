/*
 * Shows a game-styled modal dialog. GameDialogFrame wraps a Compose Dialog around a flat, rounded
 * surface of fixed width and stacks an optional icon, an optional title and the caller's content
 * in one spaced column. DialogButtons puts a dismiss button and a confirm button side by side at
 * equal width. GameDialog joins the two: optional content goes above the button row, and one
 * cancel handler serves both the dismiss button and the frame's dismiss request.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink

/**
 * The width is fixed because the frame sets usePlatformDefaultWidth to false, so the platform's
 * default dialog width does not apply. A width in the caller's modifier is chained before this
 * one.
 */
private val DialogWidth = 410.dp

@Composable
fun GameDialogFrame(
    title: String?,
    modifier: Modifier = Modifier,
    onDismissRequest: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Without a dismiss callback the dialog cannot be dismissed by back press or outside click.
    Dialog(
        onDismissRequest = onDismissRequest ?: {},
        properties = DialogProperties(
            dismissOnBackPress = onDismissRequest != null,
            dismissOnClickOutside = onDismissRequest != null,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Zero tonal elevation keeps Material3 from tinting the surface, so it shows exactly the
        // bg color.
        Surface(
            modifier = modifier.width(DialogWidth),
            shape = RoundedCornerShape(Radius.dialog),
            color = bg,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // spacedBy puts the gap only between children that are emitted, so a missing icon or
            // title leaves no blank space.
            Column(
                modifier = Modifier.padding(Spacing.extraLarge),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                icon?.invoke()
                // A null title emits nothing, so the content starts directly after the icon.
                if (title != null) {
                    Text(
                        text = title,
                        style = TelsaLioType.titleL,
                        color = ink,
                    )
                }
                content()
            }
        }
    }
}

@Composable
fun DialogButtons(
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    isConfirmEnabled: Boolean = true,
) {
    // Both buttons take weight 1f, so they split the row width evenly after the small gap. The top
    // padding adds to the column's own spacing above the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GameSecondaryButton(
            onClick = onDismiss,
            text = dismissText,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Dialog,
        )
        // Only the confirm button can be disabled. It is placed after the dismiss button in the
        // row.
        GamePrimaryButton(
            onClick = onConfirm,
            text = confirmText,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Dialog,
            enabled = isConfirmEnabled,
        )
    }
}

/**
 * Reusable TelsaLio dialog composable.
 */
@Composable
fun GameDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    cancelLabel: String,
    onCancel: () -> Unit,
    confirmEnabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
) {
    // Passing onCancel here turns on back-press and outside-click dismissal, and both call the
    // same handler as the dismiss button.
    GameDialogFrame(
        title = title,
        onDismissRequest = onCancel,
    ) {
        // With null content, the dialog shows only the title and the button row.
        content?.invoke()
        DialogButtons(confirmLabel, onConfirm, cancelLabel, onCancel, confirmEnabled)
    }
}
