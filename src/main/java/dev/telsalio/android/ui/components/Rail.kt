/*
 * Builds a vertical action rail in Compose. ActionRail stacks its children in a column using a
 * custom measure policy: distributeRailHeights gives each child a height, and the children are
 * placed with a fixed gap between them, optionally pushed to the bottom. RailTile tags each tile
 * with a weight and an optional fixed height through railSlot, which the policy reads back from
 * the child's parent data. It then draws either a large lime primary tile or a compact row tile.
 * Non-primary tiles always get a fixed height, so only primary tiles share the leftover space by
 * weight.
 */
package dev.telsalio.android.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.blue
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.disabledBg
import dev.telsalio.android.ui.theme.disabledCircle
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.glass
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.line
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.limePressed
import dev.telsalio.android.ui.theme.pressed
import dev.telsalio.android.ui.theme.surface

/**
 * Floor for slot weights, so a zero or negative weight still gets a small positive share and the
 * weight total can never be zero.
 */
private const val MIN_WEIGHT = .01f
private val RailPadding = 10.dp
private val PrimaryCircle = 48.dp

/**
 * Wraps weight and height in a RailSlot, which ActionRail's measure policy reads as parent data; a
 * null height marks a weighted slot.
 */
private fun Modifier.railSlot(weight: Float, height: Dp?) =
    then(RailSlotModifier(RailSlot(weight, height)))

/**
 * Splits the available height among the slots by weight; slots whose share would fall
 * below [minHeight] are pinned to it and the remainder is shared out again.
 */
fun distributeRailHeights(
    weights: List<Float>, fixedHeights: List<Int?>, available: Int, gap: Int, minHeight: Int,
): List<Int> {
    // Fixed slots keep their own height; each weighted slot's starting value is overwritten below,
    // either pinned to minHeight or given its share.
    val heights = IntArray(weights.size) { fixedHeights[it] ?: minHeight }
    val pending = weights.indices.filterTo(ArrayList()) { fixedHeights[it] == null }
    // Space left after the gaps between slots and all fixed heights. This can be zero or negative,
    // and then every weighted share falls below minHeight, so all weighted slots get pinned.
    var remaining = available - gap * (weights.size - 1) - fixedHeights.sumOf { it ?: 0 }
    fun shareOf(index: Int, total: Float) = remaining * weights[index].coerceAtLeast(MIN_WEIGHT) / total
    while (pending.isNotEmpty()) {
        val total = pending.sumOf { weights[it].coerceAtLeast(MIN_WEIGHT).toDouble() }.toFloat()
        // Example: weights [2,1,1], none fixed, available 300, gap 10, minHeight 80 gives
        // remaining 280 and shares 140/70/70. Slots 1 and 2 are pinned to 80, leaving 120, and the
        // next pass gives slot 0 all 120.
        val tooSmall = pending.filter { shareOf(it, total) < minHeight }
        if (tooSmall.isNotEmpty()) {
            tooSmall.forEach { heights[it] = minHeight; remaining -= minHeight }
            pending.removeAll(tooSmall)
        } else {
            // toInt truncates, so the weighted heights can add up to slightly less than remaining,
            // short by less than one pixel per slot.
            pending.forEach { heights[it] = shareOf(it, total).toInt() }
            // Every pass either pins at least one slot or ends here, so the loop always
            // terminates.
            break
        }
    }
    return heights.toList()
}

@Composable
fun ActionRail(modifier: Modifier = Modifier, bottomAligned: Boolean = false, content: @Composable () -> Unit) {
    val modifier = modifier.fillMaxHeight().padding(Size.railInset).width(Size.railWidth)
        .background(glass, RoundedCornerShape(Radius.dialog)).padding(RailPadding)
    // Remembered per bottomAligned, so the same policy is reused across recompositions until the
    // alignment changes.
    val policy = remember(bottomAligned) {
        MeasurePolicy { measurables, constraints ->
            val slots = measurables.map { it.parentData as? RailSlot ?: RailSlot(1f, null) }
            // With unbounded height, weighted slots get nothing to share and collapse to
            // minHeight, and the rail takes its content height instead.
            val available = if (constraints.hasBoundedHeight) constraints.maxHeight else 0
            val heights = distributeRailHeights(slots.map { it.weight }, slots.map { it.height?.roundToPx() },
                available, Size.railGap.roundToPx(), Size.railRowHeight.roundToPx())
            // Each child is measured at exactly the rail's inner width and the height assigned to
            // its slot.
            val placeables = measurables.mapIndexed { index, measurable ->
                measurable.measure(Constraints.fixed(constraints.maxWidth, heights[index]))
            }
            // coerceAtLeast(0) keeps an empty rail from subtracting one gap.
            val contentHeight = heights.sum() + Size.railGap.roundToPx() * (heights.size - 1).coerceAtLeast(0)
            val measuredHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else contentHeight
            layout(constraints.maxWidth, measuredHeight) {
                // Example: maxHeight 600 and contentHeight 400 start the first child at y = 200.
                // Content taller than the rail starts at 0 and runs past the bottom.
                var y = if (bottomAligned) (measuredHeight - contentHeight).coerceAtLeast(0) else 0
                placeables.forEach { placeable ->
                    placeable.place(0, y)
                    y += placeable.height + Size.railGap.roundToPx()
                }
            }
        }
    }
    Layout(content, modifier, measurePolicy = policy)
}

@Composable
fun RailTile(
    label: String, @DrawableRes iconRes: Int, onClick: () -> Unit, modifier: Modifier = Modifier,
    style: RailTileStyle = RailTileStyle.Secondary, enabled: Boolean = true, weight: Float = 1f,
    height: Dp? = null, caption: String? = null, icon: RailIcon = RailIcon.Neutral,
) = when (style) {
    // A primary tile keeps a null height unless one is given, so it fills a weighted share of the
    // rail.
    RailTileStyle.Primary -> PrimaryTile(label, iconRes, onClick, modifier.railSlot(weight, height), enabled, caption)
    else -> RowTile(label, iconRes, onClick, modifier.railSlot(weight, height ?: Size.railRowHeight), enabled, icon)
}

@Composable
private fun PrimaryTile(label: String, @DrawableRes iconRes: Int, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, caption: String?) {
    val shape = RoundedCornerShape(Radius.tile)
    val content = if (enabled) ink else disabledFg
    // SpaceBetween pins the icon circle to the top and the text block to the bottom, however tall
    // the slot is.
    Column(modifier.fillMaxSize().pressableSurface(shape, if (enabled) lime else disabledBg, if (enabled) limePressed else disabledBg, onClick, enabled).padding(14.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Box(Modifier.size(PrimaryCircle).background(if (enabled) ink else disabledCircle, CircleShape), contentAlignment = Alignment.Center) {
            Icon(painterResource(iconRes), null, Modifier.size(28.dp), if (enabled) lime else bg)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The optional caption is uppercased and kept to one line above the label.
            caption?.let { Text(it.uppercase(), Modifier, content, style = TelsaLioType.labelS, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            Text(label, Modifier, content, style = TelsaLioType.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun RowTile(label: String, @DrawableRes iconRes: Int, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, icon: RailIcon) {
    val shape = RoundedCornerShape(Radius.panel)
    val iconColor = when (icon) { RailIcon.Blue -> blue; RailIcon.Ink -> ink; RailIcon.Neutral -> bg }
    // Only the ink circle gets a bg-colored icon for contrast; the blue and neutral circles use an
    // ink icon.
    val iconTint = if (icon == RailIcon.Ink) bg else ink
    Row(modifier.fillMaxSize().pressableSurface(shape, if (enabled) card else surface, pressed, onClick, enabled).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(32.dp).background(if (enabled) iconColor else disabledCircle, CircleShape)
                .then(if (icon == RailIcon.Neutral && enabled) Modifier.border(BorderStroke(1.dp, line), CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(iconRes), null, Modifier.size(18.dp), if (enabled) iconTint else bg) }
        // weight(1f) gives the label the row width left after the icon circle, wrapping to at most
        // two lines.
        Text(label, Modifier.weight(1f), if (enabled) ink else disabledFg, style = TelsaLioType.button, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
