/*
 * States of the calibration flow: idle, collecting samples, choosing lines and a saved region,
 * plus outcomes for too few lines, nothing found or line groups far apart.
 */
package dev.telsalio.session

import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.ViewRect

sealed interface CalibrationUiState {
    data object Idle : CalibrationUiState
    data class Collecting(val distinctLineCount: Int, val elapsedSeconds: Int) : CalibrationUiState
    data class TooFewLines(val count: Int) : CalibrationUiState
    data object NothingFound : CalibrationUiState
    /**
     * Choosing carries the selection count and whether confirming is allowed alongside the rows
     * themselves.
     */
    data class Choosing(
        val rows: List<CalibrationRow>,
        val selectedCount: Int,
        val canConfirm: Boolean,
    ) : CalibrationUiState
    data class Saved(val region: SubtitleRegion, val viewRect: ViewRect, val isTextSmall: Boolean) : CalibrationUiState
    data object GroupsFarApart : CalibrationUiState
}
