/*
 * Hides or shows the window's system bars according to isImmersive. It reapplies this whenever the
 * window, view or flag changes, and shows the bars again when the effect is disposed.
 */
package dev.telsalio.android.ui.components

import android.view.Window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun ImmersiveBars(window: Window, isImmersive: Boolean) {
    val view = LocalView.current
    DisposableEffect(window, view, isImmersive) {
        val insetsController = WindowCompat.getInsetsController(window, view)
        if (isImmersive) {
            // In immersive mode, a swipe brings the hidden bars back for a short time, and they
            // hide again afterwards.
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
        // Runs before a re-run with new keys and when the composable leaves composition, so the
        // bars never stay hidden after this composable leaves the screen.
        onDispose { insetsController.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
