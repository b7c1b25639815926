/*
 * Keeps a debounced on/off state for each of seven frame-health signals and maps the signals that
 * are shown to a capped, ordered list of reading hints. Each observe call first updates every
 * signal's window, flagged-since time, clean-frame run and cooldown, then resolves hints from
 * those states and diffs them against the previous list. The per-signal states and the last hint
 * list persist across calls until reset clears both.
 */
package dev.telsalio.session

import dev.telsalio.core.EngineConfig
import dev.telsalio.core.FrameHealth
import dev.telsalio.core.ReadingHint

/**
 * Turns per-frame [FrameHealth] signals into [ReadingHint]s.
 * A signal's hint is shown once it has been flagged in enough recent frames
 * for long enough, and hidden again after enough clean frames; toggles are
 * rate-limited. Signal windows are counted in frames that had rows, so frames
 * without rows leave them untouched.
 */
internal class HintTracker(private val config: EngineConfig = EngineConfig.standard) {
    private val states: Map<Signal, SignalState> =
        Signal.entries.associateWith { SignalState() }

    /**
     * Previous result, kept so that observe can report what appeared and what disappeared.
     */
    private var current: List<ReadingHint> = emptyList()

    /** Hints shown as of the last [observe]. */
    val hints: List<ReadingHint> get() = current

    fun observe(health: FrameHealth, timeSeconds: Double): HintUpdate {
        if (health.hasRows) {
            for (signal in Signal.entries) update(states.getValue(signal), isFlagged(signal, health), timeSeconds)
        }
        val next = resolve()
        // Changes list hidden hints before new ones; for example, going from [ExtendLeft] to
        // [MoveFarther] yields ExtendLeft inactive, then MoveFarther active.
        val changes = (current - next.toSet()).map { change(it, active = false) } +
            (next - current.toSet()).map { change(it, active = true) }
        current = next
        return HintUpdate(next, changes)
    }

    fun reset() {
        for (state in states.values) {
            state.window.clear()
            state.flaggedSince = null
            state.cleanFrames = 0
            state.isShown = false
            state.lastToggleSeconds = null
        }
        current = emptyList()
    }

    private fun isFlagged(signal: Signal, health: FrameHealth): Boolean = when (signal) {
        Signal.CutLeft -> health.cutLeft
        Signal.CutRight -> health.cutRight
        Signal.CutTop -> health.cutTop
        Signal.CutBottom -> health.cutBottom
        Signal.SizeDrift -> health.sizeDrift
        Signal.TooSmall -> health.tooSmall
        Signal.Unsure -> health.unsure
    }

    private fun update(state: SignalState, isFlagged: Boolean, timeSeconds: Double) {
        state.window.addLast(isFlagged)
        // The window keeps only the latest hintWindowFrames entries, so flaggedCount never exceeds
        // that size.
        while (state.window.size > config.hintWindowFrames) state.window.removeFirst()

        state.cleanFrames = if (isFlagged) 0 else state.cleanFrames + 1
        // flaggedSince is cleared only when the window holds no flagged frame, so it marks when
        // flags first reappeared, not the start of an unbroken run.
        if (state.flaggedCount == 0) {
            state.flaggedSince = null
        } else if (state.flaggedSince == null) {
            state.flaggedSince = timeSeconds
        }
        // This cooldown return comes after the bookkeeping, so counts keep advancing while a
        // toggle is blocked.
        state.lastToggleSeconds?.let {
            if (!(timeSeconds - it >= config.hintMinimumToggleSeconds)) return
        }

        val flaggedSince = state.flaggedSince
        if (!state.isShown) {
            // With hintShowFrames 3 and hintShowSeconds 0.5, flags at t=1.0, 1.1 and 1.2 reach the
            // count but only 0.2 s have passed, so the hint stays hidden until a later frame meets
            // both.
            if (state.flaggedCount >= config.hintShowFrames && flaggedSince != null &&
                timeSeconds - flaggedSince >= config.hintShowSeconds
            ) {
                toggle(state, timeSeconds)
            }
        } else if (state.cleanFrames >= config.hintHideFrames) {
            toggle(state, timeSeconds)
        }
    }

    private fun toggle(state: SignalState, timeSeconds: Double) {
        state.isShown = !state.isShown
        state.lastToggleSeconds = timeSeconds
    }

    private fun isShown(signal: Signal) = states.getValue(signal).isShown

    /**
     * Paired cuts replace their single-side hints; results are reordered into ReadingHint
     * declaration order, so the maximumHints cap drops the hints declared last.
     */
    private fun resolve(): List<ReadingHint> = buildSet {
        if (isShown(Signal.CutLeft) && isShown(Signal.CutRight)) add(ReadingHint.MoveFarther)
        else {
            if (isShown(Signal.CutLeft)) add(ReadingHint.ExtendLeft)
            if (isShown(Signal.CutRight)) add(ReadingHint.ExtendRight)
        }
        if (isShown(Signal.CutTop) && isShown(Signal.CutBottom)) add(ReadingHint.ExtendUpAndDown)
        else {
            if (isShown(Signal.CutTop)) add(ReadingHint.ExtendUp)
            if (isShown(Signal.CutBottom)) add(ReadingHint.ExtendDown)
        }
        if (isShown(Signal.SizeDrift)) add(ReadingHint.Recalibrate)
        if (isShown(Signal.TooSmall)) add(ReadingHint.TooSmall)
        if (isShown(Signal.Unsure)) add(ReadingHint.NotSharp)
    }.let { shown -> ReadingHint.entries.filter { it in shown }.take(config.maximumHints) }

    private fun signalsOf(hint: ReadingHint): List<Signal> = when (hint) {
        ReadingHint.MoveFarther -> listOf(Signal.CutLeft, Signal.CutRight)
        ReadingHint.ExtendLeft -> listOf(Signal.CutLeft)
        ReadingHint.ExtendRight -> listOf(Signal.CutRight)
        ReadingHint.ExtendUpAndDown -> listOf(Signal.CutTop, Signal.CutBottom)
        ReadingHint.ExtendUp -> listOf(Signal.CutTop)
        ReadingHint.ExtendDown -> listOf(Signal.CutBottom)
        ReadingHint.Recalibrate -> listOf(Signal.SizeDrift)
        ReadingHint.TooSmall -> listOf(Signal.TooSmall)
        ReadingHint.NotSharp -> listOf(Signal.Unsure)
    }

    /**
     * A paired hint reports the smaller flagged count of its two signals; every window is updated
     * in the same loop, so the first signal's window size holds for both.
     */
    private fun change(hint: ReadingHint, active: Boolean): HintChange {
        val signals = signalsOf(hint).map { states.getValue(it) }
        return HintChange(
            hint,
            active,
            signals.minOf { it.flaggedCount },
            signals.first().window.size,
        )
    }

    private enum class Signal { CutLeft, CutRight, CutTop, CutBottom, SizeDrift, TooSmall, Unsure }

    private class SignalState {
        val window = ArrayDeque<Boolean>()
        var flaggedSince: Double? = null
        var cleanFrames = 0
        var isShown = false
        var lastToggleSeconds: Double? = null

        val flaggedCount: Int get() = window.count { it }
    }
}
