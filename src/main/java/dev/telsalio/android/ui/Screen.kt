package dev.telsalio.android.ui

import androidx.compose.runtime.saveable.Saver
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

/** Saves a [Screen] by its name; screens without a saved name are not kept. */
val ScreenSaver: Saver<Screen, String> = Saver(
    save = { it.savedName() },
    restore = { screenFromSavedName(it) },
)

/** Saves the back stack, dropping the screens that have no saved name. */
val ScreenStackSaver: Saver<List<Screen>, List<String>> = Saver(
    save = { stack -> stack.mapNotNull { it.savedName() } },
    restore = { names -> names.map { screenFromSavedName(it) } },
)

/** The name a screen is saved under, or null for screens that are not restored. */
fun Screen.savedName(): String? = when (this) {
    // Saved names must match the strings in screenFromSavedName; "Camera" is restored through its
    // else branch.
    Screen.Camera -> "Camera"
    Screen.Settings -> "Settings"
    Screen.Recognition -> "Recognition"
    // These screens give null, so ScreenStackSaver drops them and a lone one restores as the
    // camera.
    Screen.PermissionExplanation, Screen.Calibration, Screen.Running, is Screen.AdjustZone -> null
}

/** The screen saved under `name`; anything unknown falls back to the camera. */
fun screenFromSavedName(name: String?): Screen = when (name) {
    "Settings" -> Screen.Settings
    "Recognition" -> Screen.Recognition
    else -> Screen.Camera
}
