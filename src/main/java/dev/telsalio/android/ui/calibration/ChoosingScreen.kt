/*
 * Draws the second calibration step, where the user picks recognised lines from a two-column grid
 * of cards next to a side panel with a selection count and three buttons. All content comes from
 * the `CalibrationUiState.Choosing` passed in, through its rows, `selectedCount` and `canConfirm`.
 * The screen keeps no selection of its own: a tap on a card only reports that row's `lineId`
 * through `onToggle`, and the new highlight appears once a new state arrives. Each card turns its
 * row's raw ARGB pixel thumbnail into an image and caches it per thumbnail.
 */
package dev.telsalio.android.ui.calibration

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.GameTextButton
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.limeTint
import dev.telsalio.android.ui.theme.line
import dev.telsalio.android.ui.theme.onLime
import dev.telsalio.android.ui.theme.surface
import dev.telsalio.session.CalibrationRow
import dev.telsalio.session.CalibrationUiState
import dev.telsalio.session.LineThumbnail

/**
 * Both values are 2 and are passed to `CalibrationPanel` as `stepCount` and `step`, which marks
 * this screen as step 2 of 2.
 */
private const val STEP_COUNT = 2
private const val STEP_NUMBER = 2
/**
 * With `ContentScale.Fit`, a thumbnail is scaled to the card width unless that would make it
 * taller than this cap; then it is scaled to the cap's height and keeps its aspect ratio.
 */
private val ThumbnailMaxHeight = 72.dp
private val SelectedBorderWidth = 2.dp
private val BadgeSize = 24.dp
private val BadgeIconSize = 16.dp
/**
 * Applied as +10dp on x and -10dp on y from the card's top-end corner, so the badge hangs over the
 * card's edge instead of covering its content.
 */
private val BadgeOffset = 10.dp
private val CardShape = RoundedCornerShape(Radius.card)

@Composable
fun ChoosingScreen(
    state: CalibrationUiState.Choosing,
    onToggle: (Int) -> Unit,
    onConfirm: () -> Unit,
    onBackToCollecting: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxSize()
            .background(surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // `weight(1f)` makes the grid take the width left over after the panel `Box` is measured,
        // so the panel keeps its natural width and the grid shrinks on narrow screens.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .systemBarsPadding(),
            contentPadding = PaddingValues(Size.overlayInset + Spacing.extraSmall),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // Each item is keyed by `lineId`, so a card keeps its identity and its cached
            // thumbnail when rows reorder; Compose lazy layouts reject duplicate keys, so `lineId`
            // must be unique within `rows`.
            items(state.rows, key = { it.lineId }) { row ->
                LineCard(row = row, onToggle = { onToggle(row.lineId) })
            }
        }

        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // The confirm button stays disabled until `canConfirm` is true; back and cancel are
            // always enabled.
            CalibrationPanel(
                stepCount = STEP_COUNT,
                step = STEP_NUMBER,
                title = stringResource(R.string.choosing_header),
                buttons = {
                    GamePrimaryButton(
                        text = stringResource(R.string.choosing_done),
                        onClick = onConfirm,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.canConfirm,
                        iconRes = R.drawable.ic_check,
                    )
                    GameSecondaryButton(
                        text = stringResource(R.string.choosing_back_to_collecting),
                        onClick = onBackToCollecting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    GameTextButton(
                        text = stringResource(R.string.cancel),
                        onClick = onCancel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
            ) {
                Text(
                    text = stringResource(
                        R.string.choosing_selected_count,
                        state.selectedCount,
                    ),
                    color = ink,
                    style = TelsaLioType.value,
                )
                // The hint shows only while confirm is disabled, and it disappears as soon as the
                // state allows confirming.
                if (!state.canConfirm) {
                    Text(
                        text = stringResource(R.string.choosing_min_hint),
                        color = ink2,
                        style = TelsaLioType.caption,
                    )
                }
            }
        }
    }
}

@Composable
private fun LineCard(row: CalibrationRow, onToggle: () -> Unit) {
    // The outer `Box` exists only so the selection badge can be aligned to the card's top-end
    // corner and drawn on top of it.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The opaque `bg` fill is drawn first so the lime tint of a selected card blends over it
        // and not over the screen's `surface`. `toggleable` comes before `padding`, so the padded
        // area is clickable too. `onValueChange` ignores the proposed value and only calls
        // `onToggle`, so the next state decides the checkbox value.
        Column(
            Modifier
                .fillMaxWidth()
                .background(bg, CardShape)
                .background(if (row.isSelected) limeTint else Color.Transparent, CardShape)
                .border(
                    width = if (row.isSelected) SelectedBorderWidth else 1.dp,
                    color = if (row.isSelected) lime else line,
                    shape = CardShape,
                )
                .toggleable(
                    value = row.isSelected,
                    role = Role.Checkbox,
                    onValueChange = { onToggle() },
                )
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // When no bitmap can be built, the whole dark thumbnail frame is left out and the card
            // shows only its text.
            rememberThumbnailBitmap(row.thumbnail)?.let { bmp ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(ink, RoundedCornerShape(Radius.lineBox))
                        .padding(Spacing.small),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The description is null because the line's text is shown right below the
                    // image.
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = ThumbnailMaxHeight),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Text(
                text = row.text,
                color = ink,
                style = TelsaLioType.bodyM,
            )
        }

        // The badge is drawn only for selected cards, so unselected cards differ from selected
        // ones only by border and tint.
        if (row.isSelected) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(BadgeOffset, -BadgeOffset)
                    .size(BadgeSize)
                    .background(lime, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.size(BadgeIconSize),
                    tint = onLime,
                )
            }
        }
    }
}

/**
 * The result is cached with `remember(thumbnail)` and rebuilt only when the new thumbnail is not
 * equal to the previous key, so recompositions caused by toggling do not allocate new bitmaps.
 * Example: width 100 and height 20 need at least 2000 pixels; a 1999-element buffer yields null.
 */
@Composable
private fun rememberThumbnailBitmap(thumbnail: LineThumbnail): ImageBitmap? =
    remember(thumbnail) {
        // Only build a bitmap when the pixel buffer covers the whole frame.
        if (thumbnail.width > 0 &&
            thumbnail.height > 0 &&
            thumbnail.argbPixels.size >= thumbnail.width * thumbnail.height
        ) {
            // This `createBitmap` overload reads `width * height` colours row by row with a stride
            // equal to the width and ignores any extra array elements. It returns an immutable
            // ARGB_8888 bitmap.
            Bitmap
                .createBitmap(
                    thumbnail.argbPixels,
                    thumbnail.width,
                    thumbnail.height,
                    Bitmap.Config.ARGB_8888,
                ).asImageBitmap()
        } else {
            // A zero or negative size, or a pixel buffer that is too short, ends here without
            // throwing.
            null
        }
    }
