/*
 * Gives each pill button size its height, label style and horizontal label padding, all taken from
 * the theme's Size, TelsaLioType and Spacing values.
 */
package dev.telsalio.android.ui.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.TelsaLioType

/** Height, label style and label inset of a pill button, from the main action down. */
enum class ButtonSize(
    val height: Dp,
    val textStyle: TextStyle,
    val horizontalPadding: Dp,
) {
    /**
     * Large and Dialog share the button style and differ only in height and inset. Inline and
     * Small use the smaller buttonS style.
     */
    Large(Size.buttonPrimary, TelsaLioType.button, Spacing.extraLarge),
    Dialog(Size.buttonSecondary, TelsaLioType.button, Spacing.inCard),
    Inline(Size.buttonCompact, TelsaLioType.buttonS, Spacing.large),
    Small(Size.buttonHint, TelsaLioType.buttonS, Spacing.rowGap),
}
