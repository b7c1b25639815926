/*
 * Defines Compose UI pieces that share one set of theme colours, type styles and the private
 * dimensions at the end. StatusPill lays out a coloured dot, a label, any extra values joined by a
 * separator, and optional trailing content in one rounded row. ZoomChip is a clickable rounded
 * chip whose press look comes from pressFill, which watches the same interaction source as the
 * click handler. HintBar shows an info icon circle, a title, optional body text and an optional
 * action button. HintPill is a HintBar with only a title.
 */
package dev.telsalio.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.limeDot
import dev.telsalio.android.ui.theme.pressed

@Composable
fun StatusPill(
    label: String,
    modifier: Modifier = Modifier,
    values: List<String> = emptyList(),
    dotColor: Color = limeDot,
    fill: Color = glass,
    textColor: Color = ink,
    uppercase: Boolean = true,
    secondaryColor: Color = ink2,
    trailing: (@Composable () -> Unit)? = null,
) {
    // RoundedCornerShape with an Int takes a percentage, so 50 rounds each end by half the height
    // and the pill keeps fully round ends at any width.
    Row(
        modifier
            .height(Size.statusPill)
            .background(fill, RoundedCornerShape(50))
            .padding(horizontal = PillEdge),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(DotSize).background(dotColor, CircleShape))
        // The uppercase flag changes both the casing and the style. With softWrap off and maxLines
        // 1, a long label stays on one line instead of wrapping.
        Text(
            if (uppercase) label.uppercase() else label,
            color = textColor,
            style = if (uppercase) TelsaLioType.label else TelsaLioType.buttonS,
            softWrap = false,
            maxLines = 1,
        )
        // Each value adds a separator and then the value, so values A and B give "LABEL · A · B".
        // An empty list shows only the label. Values are uppercased even when uppercase is false.
        values.forEach { value ->
            Text(VALUE_SEPARATOR, color = secondaryColor, style = TelsaLioType.label)
            Text(
                value.uppercase(),
                color = secondaryColor,
                style = TelsaLioType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing content comes last, after any values, with the same small spacing.
        trailing?.invoke()
    }
}

@Composable
fun ZoomChip(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // remember keeps one source across recompositions. pressFill and clickable both receive it, so
    // the fill follows the real presses. Indication is null, so no default ripple is drawn on top.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier
            .defaultMinSize(minWidth = 64.dp, minHeight = Size.zoomChip)
            .pressFill(RoundedCornerShape(50), glass, pressed, source)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.large),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ink, style = TelsaLioType.value, maxLines = 1)
    }
}

@Composable
fun HintBar(
    title: String,
    iconRes: Int,
    modifier: Modifier = Modifier,
    text: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier
            .defaultMinSize(minHeight = 52.dp)
            .background(glass, RoundedCornerShape(Radius.card))
            .padding(
                start = HintStartPadding,
                top = 8.dp,
                end = 8.dp,
                bottom = 8.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconCircle(
            iconRes = iconRes,
            size = HintIconCircle,
            kind = CircleKind.Info,
            iconSize = 18.dp,
        )
        // With no text, the title takes the free width and may wrap to three lines. With text, the
        // title is one unweighted line and the text takes the remaining width, ending with an
        // ellipsis.
        Text(
            title,
            modifier = if (text == null) Modifier.weight(1f) else Modifier,
            color = ink,
            style = TelsaLioType.button,
            softWrap = text == null,
            maxLines = if (text == null) 3 else 1,
        )
        if (text != null) {
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = ink2,
                style = TelsaLioType.bodyS,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The button appears only when both actionText and onAction are given. Either one alone
        // shows nothing.
        if (actionText != null && onAction != null) {
            GameTonalButton(actionText, onAction, size = ButtonSize.Small)
        }
    }
}

@Composable
fun HintPill(text: String, iconRes: Int, modifier: Modifier = Modifier) {
    // Because only the title is passed, it gets the weighted, three-line layout and no button.
    HintBar(title = text, iconRes = iconRes, modifier = modifier)
}

/**
 * These sizes are private to the components above.
 */
private val DotSize = 8.dp
private val PillEdge = 12.dp
private val HintStartPadding = 10.dp
private val HintIconCircle = 32.dp
private const val VALUE_SEPARATOR = "·"
