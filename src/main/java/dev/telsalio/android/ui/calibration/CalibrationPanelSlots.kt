package dev.telsalio.android.ui.calibration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * One shared empty slot lambda, reused wherever a panel slot is left empty.
 */
internal object CalibrationPanelSlots {
    // Empty composable content for a ColumnScope slot in CalibrationPanel.
    val emptyPanelContent: @Composable ColumnScope.() -> Unit = {}
}
