package dev.telsalio.core

/**
 * Keeps the OCR cadence from waste: not every frame deserves recognition.
 *
 * The cadence is the lowest of three rates:
 *  - the configured [EngineConfig.framesPerSecond];
 *  - [EngineConfig.slowFramesPerSecond] while the host throttles, or while the text has stayed
 *    unchanged for longer than [EngineConfig.slowAfterUnchangedSeconds];
 *  - [EngineConfig.idleFramesPerSecond] once at least [EngineConfig.idleAfterEmptyFrames] regions
 *    in a row were empty.
 */
public class FrameRateGate(private val config: EngineConfig = EngineConfig.standard) {
    private var isThrottled: Boolean = false
    private var lastAcceptedNanos: Long? = null
    private var lastChangeNanos: Long? = null
    private var emptyFramesInRow: Int = 0

    /** Host pressure throttle: caps the cadence at the slow rate. */
    public fun setThrottled(throttled: Boolean) {
        isThrottled = throttled
    }

    /** Back to a fresh session: the first frame after a [reset] is always accepted. */
    public fun reset() {
        // Throttling is host state, not session state, so a reset leaves it in place.
        lastAcceptedNanos = null
        lastChangeNanos = null
        emptyFramesInRow = 0
    }

    /**
     * Region vetting's verdict for the accepted frame. Empty streaks cap the cadence; a
     * non-empty region resets the streak at once.
     */
    public fun reportRegionEmpty(isEmpty: Boolean) {
        emptyFramesInRow = if (isEmpty) emptyFramesInRow + 1 else 0
    }

    /**
     * Should this frame be processed at all?
     *
     * @return `true` if the frame should be sent for processing.
     *         `false` if it comes too soon after the last accepted frame.
     */
    public fun tryAcquire(nowNanos: Long): Boolean {
        val last = lastAcceptedNanos
        // The interval is recomputed per call, so state changes apply to the next frame; rejected
        // frames never move the acceptance time.
        if (last != null && nowNanos - last < intervalNanos(nowNanos)) return false
        lastAcceptedNanos = nowNanos
        if (lastChangeNanos == null) lastChangeNanos = nowNanos // starts the unchanged clock
        return true
    }

    /** The pipeline's signal that the current text changed. */
    public fun reportTextChanged(nowNanos: Long) {
        lastChangeNanos = nowNanos
    }

    private fun intervalNanos(nowNanos: Long): Long {
        val lastChange = lastChangeNanos
        val unchanged = lastChange != null &&
            (nowNanos - lastChange) / NANOS_PER_SECOND > config.slowAfterUnchangedSeconds
        val idle = emptyFramesInRow >= config.idleAfterEmptyFrames
        // Throttled and idle together take the lower of the slow and idle rates.
        val fps = minOf(
            config.framesPerSecond,
            if (isThrottled || unchanged) config.slowFramesPerSecond else config.framesPerSecond,
            if (idle) config.idleFramesPerSecond else config.framesPerSecond,
        )
        // 4 fps gives 250_000_000 ns; 3 fps truncates to 333_333_333 ns.
        return (NANOS_PER_SECOND / fps).toLong()
    }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
