package dev.telsalio.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color

/** Colours and optional border for a pill-shaped surface. */
internal class PillColors(
    val fill: Color,
    val pressed: Color,
    val content: Color,
    val border: BorderStroke? = null,
)
