/*
 * Holds fixed component dimensions in dp as vals of one object, grouped into rail and overlay
 * layout, button heights, touch and chip sizes, bars, rows and banner width.
 */
package dev.telsalio.android.ui.theme

import androidx.compose.ui.unit.dp

/** Component dimensions. */
object Size {
    val railWidth = 188.dp
    val railRowHeight = 56.dp
    val railGap = 8.dp
    val overlayInset = 16.dp
    val railInset = 8.dp

    val buttonPrimary = 52.dp
    val buttonSecondary = 48.dp
    val buttonCompact = 40.dp
    val buttonHint = 36.dp

    val touchTarget = 48.dp
    val handleTouchTarget = 44.dp
    val statusPill = 32.dp
    val zoomChip = 40.dp

    /** Top bar height. */
    val topBar = 64.dp

    /** List row height. */
    val listRow = 52.dp

    val nav = 240.dp

    val dimmedBannerMaxWidth = 620.dp
}
