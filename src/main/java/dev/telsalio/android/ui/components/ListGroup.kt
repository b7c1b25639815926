/*
 * Builds the pieces of a grouped list in Compose: a rounded, bordered container, one-pixel
 * dividers, uppercase section headers, and rows for static info, navigation, destructive actions,
 * switches and sliders. The row kinds reuse the same horizontal padding, and all but SliderRow
 * share one minimum height, so rows stacked inside ListGroup with ListDivider between them line up
 * evenly. Pressable rows get their pressed look from pressableSurface or pressFill, each given bg
 * and card. SwitchRow makes the whole row the toggle target, and SliderRow hands thumb and track
 * drawing to GameSliderThumb and GameSliderTrack.
 */
package dev.telsalio.android.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.ink3
import dev.telsalio.android.ui.theme.line

import java.util.Locale

/**
 * Minimum height for InfoRow, ListRow, DestructiveRow and SwitchRow; SliderRow has none and grows
 * with its content.
 */
private val RowMinHeight = 56.dp
private val RowIconSize = 24.dp
/**
 * Also used for the leading icon of DestructiveRow, so that icon is slightly smaller than
 * RowIconSize.
 */
private val ChevronSize = 22.dp
/**
 * The first header gets this smaller top gap instead of Spacing.extraLarge, so the first section
 * does not open with the large gap that separates later sections.
 */
private val FirstSectionTopPadding = 12.dp
private val SectionStartPadding = 8.dp

@Composable
fun ListGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Clipping comes before background so the fill is cut to the rounded corners, and the border
    // uses the same shape so outline and clip match.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.card))
            .background(bg)
            .border(1.dp, line, RoundedCornerShape(Radius.card)),
        content = content
    )
}

@Composable
fun ListDivider(modifier: Modifier = Modifier) {
    // An empty Row serves only as a full-width strip, 1dp tall, painted in the line colour.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(line)
    ) {}
}

@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    isFirst: Boolean = false
) {
    // Locale.ROOT keeps the uppercasing the same on every device locale, so rules such as the
    // Turkish dotted i do not change the header text.
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier.padding(
            start = SectionStartPadding,
            top = if (isFirst) FirstSectionTopPadding else Spacing.extraLarge,
            bottom = Spacing.small
        ),
        style = TelsaLioType.label,
        color = ink2
    )
}

// Static, non-clickable row with an optional caption.
@Composable
fun InfoRow(
    title: String,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    titleColor: Color = ink
) {
    // CenterVertically inside spacedBy centres the text block within the minimum height, so a
    // title with no caption sits in the middle of the 56dp row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RowMinHeight)
            .padding(horizontal = Spacing.large, vertical = Spacing.rowGap),
        verticalArrangement = Arrangement.spacedBy(Spacing.hairline, Alignment.CenterVertically)
    ) {
        Text(
            text = title,
            style = TelsaLioType.bodyM,
            color = titleColor
        )
        if (supporting != null) {
            Text(
                text = supporting,
                style = TelsaLioType.caption,
                color = ink2
            )
        }
    }
}

@Composable
fun ListRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    supporting: String? = null,
    showChevron: Boolean = true,
    enabled: Boolean = true,
    titleColor: Color = ink,
    iconColor: Color = ink2
) {
    // pressableSurface comes before heightIn and padding, so the pressed area covers the whole row
    // including its padding; enabled only reaches the surface, and the text and icon colours do
    // not change when the row is disabled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressableSurface(RectangleShape, bg, card, onClick = onClick, enabled = enabled)
            .heightIn(min = RowMinHeight)
            .padding(horizontal = Spacing.large, vertical = Spacing.rowGap),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative with no content description; the title text carries the meaning.
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(RowIconSize),
                tint = iconColor
            )
        }
        // weight(1f) gives the text column the remaining width, which pushes the chevron to the
        // end edge whatever the title length.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.hairline)
        ) {
            Text(
                text = title,
                style = TelsaLioType.body,
                color = titleColor
            )
            if (supporting != null) {
                Text(
                    text = supporting,
                    style = TelsaLioType.caption,
                    color = ink2
                )
            }
        }
        if (showChevron) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(ChevronSize),
                tint = ink3
            )
        }
    }
}

@Composable
fun DestructiveRow(
    title: String,
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // There is no vertical padding here, unlike ListRow, so the 56dp minimum sets the height for a
    // single line of button-style text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressableSurface(RectangleShape, bg, card, onClick = onClick)
            .heightIn(min = RowMinHeight)
            .padding(horizontal = Spacing.large),
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(ChevronSize),
            tint = ink
        )
        Text(
            text = title,
            style = TelsaLioType.button,
            color = ink
        )
    }
}

@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    supporting: String? = null
) {
    // One remembered source is shared by pressFill and toggleable, so the fill sees the same
    // presses that toggle the row; indication is null so the default ripple is not drawn on top.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressFill(RectangleShape, bg, card, interactionSource)
            .toggleable(
                value = checked,
                onValueChange = onCheckedChange,
                enabled = enabled,
                role = Role.Switch,
                interactionSource = interactionSource,
                indication = null
            )
            .heightIn(min = RowMinHeight)
            .padding(horizontal = Spacing.large, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.hairline)
        ) {
            Text(
                text = label,
                style = TelsaLioType.bodyM,
                color = if (enabled) ink else disabledFg
            )
            // Only the label switches to disabledFg when disabled; the caption stays ink2.
            if (supporting != null) {
                Text(
                    text = supporting,
                    style = TelsaLioType.caption,
                    color = ink2
                )
            }
        }
        // With onCheckedChange null the Switch only displays state, and any tap on the row, even
        // over the switch, goes through toggleable, which calls onCheckedChange with the opposite
        // of checked.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = telsaLioSwitchColors()
        )
    }
}

/**
 * The opt-in is needed for the Slider overload that takes custom thumb and track slots.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SliderRow(
    label: String,
    valueText: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    enabled: Boolean = true,
    supporting: String? = null,
    onValueChangeFinished: (() -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.large, vertical = Spacing.rowGap),
        verticalArrangement = Arrangement.spacedBy(Spacing.cozy)
    ) {
        // valueText is shown as given and is not derived from value, so the caller must format it
        // and keep it in step with the slider.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = TelsaLioType.bodyM,
                color = ink
            )
            Text(
                text = valueText,
                style = TelsaLioType.value,
                color = ink
            )
        }
        // steps counts the stops between the two ends, so valueRange 0f..1f with steps 3 snaps to
        // 0, 0.25, 0.5, 0.75 and 1, and steps 0 gives a continuous slider. onValueChange fires
        // during a drag and onValueChangeFinished when it ends. enabled is passed on to the thumb
        // and track so they can draw their own disabled look.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            colors = telsaLioSliderColors(),
            thumb = {
                GameSliderThumb(enabled = enabled)
            },
            track = { sliderState ->
                GameSliderTrack(sliderState = sliderState, enabled = enabled)
            }
        )
        if (supporting != null) {
            Text(
                text = supporting,
                style = TelsaLioType.caption,
                color = ink2
            )
        }
    }
}
