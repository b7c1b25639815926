/*
 * Renders a full-width selectable row, at least touch-target tall, with a 20dp ring, an 8dp dot
 * when selected, and one line of label text. The whole row carries the radio-button semantics and
 * the click handler, so the inner boxes only draw. All colors come from the enabled and selected
 * flags, and disabled wins over selected.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.unit.dp
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink3
import dev.telsalio.android.ui.theme.lime

/**
 * Selectable option row with a radio indicator. Material-3's RadioButton composable is not used,
 * only its sizing (20dp circle / 8dp center dot).
 *
 * Selection is not shown by color fill alone: unselected shows an outlined circle with an empty
 * center; selected keeps the outline ring and adds a solid dot.
 */
@Composable
fun RadioRow(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Disabled is checked first, so a selected but disabled row gets disabledFg rather than ink.
    // The dot reuses this color, so it fades too.
    val ringColor = when {
        !enabled -> disabledFg
        isSelected -> ink
        else -> ink3
    }
    // The background comes before the padding in the chain, so the lime fill spans the full row,
    // including the 12dp side insets. It appears only when the row is both selected and enabled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Size.touchTarget)
            .background(
                if (isSelected && enabled) lime else Color.Transparent,
                RoundedCornerShape(Radius.row),
            )
            .selectable(
                selected = isSelected,
                enabled = enabled,
                role = Role.RadioButton, // built-in role for accessibility
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .border(BorderStroke(2.dp, ringColor), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The dot depends on selection alone, so a disabled row still shows its choice, just
            // in the disabled color.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(ringColor, CircleShape),
                )
            }
        }
        // The label color follows only enabled, not selection. It is capped at one line, so long
        // text stays inside the row's height.
        Text(
            text = text,
            style = TelsaLioType.button,
            color = if (enabled) ink else disabledFg,
            maxLines = 1,
        )
    }
}
