package dev.telsalio.android.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object Radius {
    val meterBar = 2.dp
    val progress = 3.dp
    val handle = 4.dp
    val lineBox = 6.dp

    /** Selected zone frame. */
    val zoneFrame = 8.dp

    /** Standard row radius. */
    val row = 14.dp

    /**
     * This is not mapped into TelsaLioShapes, so use it directly.
     */
    val panel = 16.dp

    val tile = 18.dp

    val card = 20.dp

    /** Dialogs. */
    val dialog = 24.dp
}
