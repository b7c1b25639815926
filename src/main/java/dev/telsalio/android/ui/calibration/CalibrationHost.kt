/*
 * Drives the calibration UI from the controller's state flow: each collected state picks one
 * screen, dialog or overlay, and user actions there call controller methods, which emit the next
 * state. Exit is signalled in two ways: the saved overlay calls onExit itself, and a
 * LaunchedEffect calls the latest onExit when the state returns to Idle after an active state.
 * Back presses cancel only while collecting or choosing.
 */
package dev.telsalio.android.ui.calibration

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.telsalio.android.R
import dev.telsalio.core.ViewRect
import dev.telsalio.session.CalibrationController
import dev.telsalio.session.CalibrationUiState

/**
 * Renders whatever calibration state the controller is in. [Idle] renders nothing,
 * [Saved] shows the saved-region overlay, and every other state shows its screen or dialog.
 */
@Composable
fun CalibrationHost(controller: CalibrationController, onExit: () -> Unit, onAdjustZone: (ViewRect) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so on return only the controller's
    // latest state is rendered.
    val state by controller.state.collectAsStateWithLifecycle()
    // The effect is keyed only on state, so this wrapper makes it call the newest onExit rather
    // than the lambda captured when it first launched.
    val currentOnExit by rememberUpdatedState(onExit)
    // Only fire onExit on a return to Idle after a non-Idle state has been seen, so an initial
    // Idle state doesn't exit immediately.
    var hasSeenActiveState by remember { mutableStateOf(false) }

    // Restarts for each new state value: for example, Collecting then Choosing then Idle sets the
    // flag twice and then calls onExit once.
    LaunchedEffect(state) {
        if (state !is CalibrationUiState.Idle) {
            hasSeenActiveState = true
        } else if (hasSeenActiveState) {
            currentOnExit()
        }
    }

    when (val s = state) {
        CalibrationUiState.Idle -> Unit
        is CalibrationUiState.Collecting -> {
            // Back is handled here only in Collecting and Choosing; in the dialogs and the saved
            // overlay no handler is registered by this composable.
            BackHandler { controller.cancel() }
            CollectingScreen(
                distinctLineCount = s.distinctLineCount,
                onFinish = controller::finishCollecting,
                onCancel = controller::cancel,
            )
        }
        is CalibrationUiState.Choosing -> {
            BackHandler { controller.cancel() }
            ChoosingScreen(
                state = s,
                onToggle = controller::toggleLine,
                onConfirm = controller::confirmSelection,
                onBackToCollecting = controller::backToCollecting,
                onCancel = controller::cancel,
            )
        }
        CalibrationUiState.NothingFound -> {
            CalibrationDialog(
                message = stringResource(R.string.nothing_found_message),
                confirmLabel = stringResource(R.string.nothing_found_retry),
                onConfirm = controller::startCollecting,
                cancelLabel = stringResource(R.string.cancel),
                onCancel = controller::cancel,
            )
        }
        is CalibrationUiState.TooFewLines -> {
            // Confirm returns through backToCollecting, whereas the NothingFound dialog above
            // restarts with startCollecting.
            CalibrationDialog(
                message = stringResource(R.string.too_few_lines_message),
                confirmLabel = stringResource(R.string.too_few_lines_continue),
                onConfirm = controller::backToCollecting,
                cancelLabel = stringResource(R.string.cancel),
                onCancel = controller::cancel,
            )
        }
        // Unlike the other dialogs, the cancel slot here calls useLowerGroup, not cancel.
        CalibrationUiState.GroupsFarApart -> {
            CalibrationDialog(
                message = stringResource(R.string.groups_far_apart_message),
                confirmLabel = stringResource(R.string.groups_far_apart_reselect),
                onConfirm = controller::backToCollecting,
                cancelLabel = stringResource(R.string.groups_far_apart_use_lower),
                onCancel = controller::useLowerGroup,
            )
        }
        is CalibrationUiState.Saved -> RegionSavedOverlay(
            viewRect = s.viewRect,
            isTextSmall = s.isTextSmall,
            onFinished = onExit,
            onAdjustZone = onAdjustZone,
        )
    }
}
