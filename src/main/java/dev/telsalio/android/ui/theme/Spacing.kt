package dev.telsalio.android.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale: 4/8dp grid with extra stops.
 */
object Spacing {
    /**
     * This has the same value as regionFrameStroke, but they are separate tokens, so changing one
     * leaves the other alone.
     */
    val hairline = 2.dp

    val extraSmall = 4.dp
    /**
     * 6, 10 and 14dp sit off the 4dp grid.
     */
    val compact = 6.dp
    val small = 8.dp

    val cozy = 10.dp
    val medium = 12.dp

    val rowGap = 14.dp
    val large = 16.dp

    /** In-card padding. */
    val inCard = 20.dp
    val extraLarge = 24.dp

    val content = 28.dp
    val section = 32.dp

    val permissionEdge = 48.dp

    /** Region frame border width. */
    val regionFrameStroke = 2.dp
}
