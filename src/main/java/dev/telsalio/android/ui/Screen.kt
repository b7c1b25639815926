package dev.telsalio.android.ui

import dev.telsalio.core.ViewRect

/**
 * Screen states for internal navigation with a return stack.
 */
sealed interface Screen {
    data object PermissionExplanation : Screen
    data object Camera : Screen
    data object Calibration : Screen
    data object Running : Screen
    data object Recognition : Screen
    data object Settings : Screen
    /**
     * Only AdjustZone carries data, so two entries are equal only when their initialRect values
     * match.
     */
    data class AdjustZone(val initialRect: ViewRect) : Screen
}
