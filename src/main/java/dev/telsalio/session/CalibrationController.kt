package dev.telsalio.session

import dev.telsalio.core.ViewRect
import kotlinx.coroutines.flow.StateFlow

/**
 * The calibration flow: collects subtitle lines and lets the user pick which ones mark the
 * capture region.
 */
interface CalibrationController {
    /**
     * The current step of the calibration flow, which the screen renders from.
     */
    val state: StateFlow<CalibrationUiState>

    /** Begin collecting samples. */
    fun startCollecting()

    /** Collection done — decide what to offer. */
    fun finishCollecting()

    fun useLowerGroup()

    /**
     * lineId is a CalibrationRow.lineId from the rows of the Choosing state.
     */
    fun toggleLine(lineId: Int)

    fun confirmSelection()

    fun backToCollecting()

    fun cancel()

    /** Save the region drawn on the overlay rectangle as the capture area. */
    fun saveAdjustedRegion(viewRect: ViewRect)
}
