/*
 * ChoicePill draws a fully rounded, radio-style pill, and SegmentedRow lines such pills up on a
 * shared card-coloured track. A pill keeps no state of its own: the caller passes isSelected and
 * changes it in onClick. isSelected sets the fill (lime or transparent), the font weight and the
 * text colour. The row's selectableGroup and each pill's RadioButton role together let
 * accessibility services treat the pills as one choice.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.pressed

/**
 * Tapping a pill only calls onClick, so it stays unselected until the caller recomposes it with
 * isSelected = true.
 */
@Composable
fun ChoicePill(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Padding comes after pressableSurface in the chain, so the pressable, filled area includes
    // the 16dp side insets, not just the text.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = Size.buttonCompact)
            // Expose selection to TalkBack so pills read as
            // "selected / not selected", not just a background
            // colour change.
            .semantics { this.selected = isSelected }
            .pressableSurface(
                shape = RoundedCornerShape(50),
                normal = if (isSelected) lime else Color.Transparent,
                pressed = pressed,
                onClick = onClick,
                enabled = enabled,
                role = Role.RadioButton,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected = medium weight; unselected = normal weight.
        val selectedStyle = TelsaLioType.button.copy(
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        )
        // Long labels end in an ellipsis on one line instead of wrapping, so every pill in a row
        // keeps the same height.
        Text(
            text = text,
            style = selectedStyle,
            color = when {
                // Disabled is checked first: a disabled, selected pill keeps its lime fill but
                // shows disabledFg text.
                !enabled -> disabledFg
                isSelected -> ink
                else -> ink2
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Container for a row of [ChoicePill]s, drawn as a segmented group.
 */
@Composable
fun SegmentedRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The background is drawn before the 4dp padding, so the card track shows around the pills,
    // which are spaced 2dp apart.
    Row(
        modifier = modifier
            .selectableGroup()
            .background(card, RoundedCornerShape(50))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}
