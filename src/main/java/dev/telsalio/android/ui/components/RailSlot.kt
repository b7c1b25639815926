package dev.telsalio.android.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Parent data for a rail child: its weight share and its height, or null for a weighted one.
 */
internal class RailSlot(val weight: Float, val height: Dp?)
