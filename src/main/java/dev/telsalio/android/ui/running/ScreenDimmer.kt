package dev.telsalio.android.ui.running

import android.os.SystemClock
import android.view.Window
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.BannerKind
import dev.telsalio.android.ui.components.DimmedBanner
import dev.telsalio.android.ui.theme.Dim
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink3 as Ink3
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.core.ReadingHint
import dev.telsalio.session.DubNotice
import kotlinx.coroutines.delay

/** Seconds without a touch before the screen dims. */
const val DIM_AFTER_SECONDS = 10L

/** Target window brightness when dimmed. */
private const val DIMMED_BRIGHTNESS = 0.01f

/** Fade-in duration for the cover. */
private const val COVER_FADE_MILLISECONDS = 200

/** How often the touch-idle watchdog ticks. Finer than [DIM_AFTER_SECONDS] so the cover lands within half a second of the
 * idle deadline. */
private const val CHECK_INTERVAL_MILLIS = 500L

/**
 * Wraps [content] (the running screen) so it can dim to a cover after [DIM_AFTER_SECONDS] with no touch, and wake on any
 * touch.
 *
 * **Tap to wake** works because the watchdog *observes* the [Initial][PointerEventPass.Initial] pointer pass rather than
 * consuming it, so every tap still reaches [content]. Once dimmed, [DimmedCover] *consumes* every event that lands on it, so
 * the touch that wakes the screen doesn't leak through to [content]. With [isRunActive] false the watchdog stands down
 * entirely and the cover never engages.
 *
 * @param window The host activity's window, for lowering brightness via window attributes while dimmed.
 * @param isRunActive Whether a live run is happening right now. While false the cover can never engage at all.
 * @param hints Reading hints shown on the cover.
 * @param notices Session notices shown on the cover.
 * @param isUncapped Passed through to the notice texts.
 * @param content The running screen, hosted behind the cover.
 */
@Composable
fun RunDimmer(window: Window, isRunActive: Boolean, hints: List<ReadingHint>, notices: Set<DubNotice>, isUncapped: Boolean = false, content: @Composable () -> Unit) {
    // Holds seconds from SystemClock.elapsedRealtime, the only scale isDimmed compares against.
    val latestTouchSeconds = remember { mutableLongStateOf(nowSeconds()) }
    val dimmed = remember { mutableStateOf(false) }

    // Restarts whenever isRunActive flips -- stopping while dimmed clears the cover immediately; starting a fresh run begins
    // with a clean slate, not whatever the counter held from the last one.
    LaunchedEffect(isRunActive) {
        // Resets the clock so a run that starts after a long idle stretch doesn't dim on its first
        // tick.
        latestTouchSeconds.longValue = nowSeconds()
        dimmed.value = false
        // With no active run the effect ends here, so nothing ticks and dimmed stays false.
        if (!isRunActive) return@LaunchedEffect
        while (true) {
            delay(CHECK_INTERVAL_MILLIS)
            // Both timestamps are truncated to whole seconds, so the real idle time can fall short
            // of DIM_AFTER_SECONDS. A touch at 10.999 s reads as 10 and a tick at 20.0 s reads as
            // 20, so the screen dims after about 9 s. Because every tick reassigns the value, a
            // fresh touch also clears the cover on the next tick.
            dimmed.value = isDimmed(latestTouchSeconds.longValue, nowSeconds(), isRunActive)
            if (!isRunActive) return@LaunchedEffect
        }
    }

    // Capture the original value so the cleanup restores the real brightness, not the dimmed target.
    DisposableEffect(window, isRunActive, dimmed.value) {
        // Runs again whenever dimmed flips, and the previous effect's onDispose restores
        // brightness before this block runs. That means the value read here is always the undimmed
        // brightness, never DIMMED_BRIGHTNESS.
        val originalBrightness = window.attributes.screenBrightness
        if (isRunActive && dimmed.value) setBrightness(window, DIMMED_BRIGHTNESS)
        onDispose { setBrightness(window, originalBrightness) }
    }

    // Observe the touch stream on the Initial pass without consuming it, so `content` still sees every event.
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial)
                // The Initial pass reaches this parent before any child, so the touch time is
                // recorded even when DimmedCover consumes the same event.
                latestTouchSeconds.longValue = nowSeconds()
            }
        }
    }) {
        content()

        // Declared last inside this Box so the cover draws on top of `content`.
        if (isRunActive && dimmed.value) {
            DimmedCover(hints, notices, isUncapped, onTouch = {
                latestTouchSeconds.longValue = nowSeconds()
                dimmed.value = false
            })
        }
    }
}

/**
 * The dimmed-mode cover itself -- a fullscreen scrim over the running screen, fading in rather than popping.
 *
 * Consumes its own pointer stream rather than passing it through ([onTouch] is invoked on any pointer event, not just a
 * tap) -- [RunDimmer]'s [Initial][PointerEventPass.Initial]-pass observer still sees every event for the watchdog's own idle
 * clock regardless.
 */
@Composable
private fun DimmedCover(hints: List<ReadingHint>, notices: Set<DubNotice>, isUncapped: Boolean, onTouch: () -> Unit) {
    // A new visible flag is created each time the cover enters composition, so every dim replays
    // the 200 ms fade from alpha 0.
    val visible = remember { mutableStateOf(false) }
    // Flip to visible after first composition, so animateFloatAsState below actually has something to animate *from*.
    LaunchedEffect(Unit) { visible.value = true }
    val targetAlpha = if (visible.value) 1f else 0f
    val animatedAlpha = animateFloatAsState(targetValue = targetAlpha, animationSpec = tween(durationMillis = COVER_FADE_MILLISECONDS), label = "coverFade")
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Consuming every change keeps the waking touch from reaching content underneath.
                // onTouch fires on the first event of any kind, and the cover then leaves
                // composition.
                event.changes.forEach { it.consume() }
                onTouch()
            }
        }
    }.graphicsLayer { alpha = animatedAlpha.value }.background(Dim), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth().systemBarsPadding().padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            for (hint in hints) DimmedBanner(stringResource(hint.textResource()), BannerKind.Warning)
            // Session notices, in declaration order, as error banners.
            for (notice in notices.sortedBy { it.ordinal }) DimmedBanner(notice.messageText(isUncapped), BannerKind.Error)
        }
        Text(
            text = stringResource(R.string.run_tap_to_wake),
            modifier = Modifier.align(Alignment.BottomEnd).systemBarsPadding().padding(Spacing.large),
            color = Ink3,
            style = TelsaLioType.bodyS,
        )
    }
}

/**
 * Current monotonic seconds. [SystemClock.elapsedRealtime] is monotonic (can't jump backward on wall-clock adjustment) and
 * keeps counting through device sleep.
 */
private fun nowSeconds(): Long = SystemClock.elapsedRealtime() / 1000

/**
 * Read-modify-write on [Window.getAttributes] -- the change takes effect once the attributes are handed back to
 * [Window.setAttributes].
 */
private fun setBrightness(window: Window, brightness: Float) {
    val params = window.attributes
    params.screenBrightness = brightness
    // Assigning the params back is what applies the change; editing the returned object alone has
    // no effect.
    window.attributes = params
}

/**
 * Whether [nowSeconds] crossing [DIM_AFTER_SECONDS] since [lastTouchSeconds] means "dimmed".
 *
 * [isRunActive] false short-circuits to false unconditionally, regardless of how long the user has been idle.
 *
 * @param lastTouchSeconds The [nowSeconds] value of the most recent touch.
 * @param nowSeconds The current [nowSeconds] value to compare against.
 * @param isRunActive Whether a live run is happening. False forces the result false (see above).
 * @return Whether enough idle time has elapsed, during an active run, to cover the screen.
 */
fun isDimmed(lastTouchSeconds: Long, nowSeconds: Long, isRunActive: Boolean): Boolean =
    isRunActive && (nowSeconds - lastTouchSeconds) >= DIM_AFTER_SECONDS
