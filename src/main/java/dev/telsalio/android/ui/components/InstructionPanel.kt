/*
 * Draws a vertical text card on a rounded glass background. Each null optional slot is skipped
 * entirely, so it leaves no empty gap.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2

/**
 * A rounded glass panel showing an optional uppercase overline, a title,
 * an optional caption and optional extra content, stacked vertically.
 */
@Composable
fun InstructionPanel(
    title: String,
    modifier: Modifier = Modifier,
    overline: String? = null,
    caption: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The background comes before the padding, so the glass fill covers the padded area and the
    // text sits inset from the rounded edge.
    Column(
        modifier = modifier
            .background(glass, RoundedCornerShape(Radius.dialog))
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        overline?.let {
            // The overline is uppercased here, so callers may pass any case; for example, "step 1"
            // shows as "STEP 1".
            Text(it.uppercase(), style = TelsaLioType.label, color = ink2)
        }
        Text(title, style = TelsaLioType.title, color = ink)
        caption?.let {
            Text(it, style = TelsaLioType.bodyS, color = ink2)
        }
        // The extra content runs in this ColumnScope, so its children get the same
        // spacedBy(Spacing.small) gaps and follow the caption.
        content?.invoke(this)
    }
}
