/*
 * Reads subtitle lines from camera frames cropped to a saved region and publishes them with timing
 * figures as preview state. The init block merges the profile, zoom and orientation into
 * onRegionOrZoom, which picks the active region and decides whether starting is allowed or
 * recalibration is needed. start() resets the tracker and hands onFrame to the frame source.
 * onFrame then recognizes text, lays it out, feeds the tracker and appends confirmed rows. All
 * mutable fields and state updates that depend on them are changed under one lock.
 */
package dev.telsalio.session

import dev.telsalio.core.CueTracker
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.ImageToViewMapper
import dev.telsalio.core.LayoutContext
import dev.telsalio.core.RecognitionFailure
import dev.telsalio.core.RecognitionScope
import dev.telsalio.core.RegionLayout
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.TrackerEvent

import kotlin.collections.ArrayDeque
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Shows the lines read from the saved subtitle region and follows region
 * changes while reading.
 */
class DefaultReadingPreviewController(
    private val frameSource: FrameSource,
    private val recognizers: RecognizerProvider,
    private val profileStore: ProfileStore,
    scope: CoroutineScope,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
) : ReadingPreviewController {

    // Starting is disabled until a saved region arrives through onRegionOrZoom.
    private val mutableState = MutableStateFlow(
        ReadingPreviewState(
            isRunning = false,
            rows = emptyList(),
            ocrMilliseconds = 0,
            framesPerSecond = 0f,
            canStart = false,
            needsRecalibration = false,
        ),
    )
    override val state: StateFlow<ReadingPreviewState> = mutableState

    // Guards tracker, recentFrameSeconds, activeRegion, frameIndex and frameSizeMismatch, since
    // the region collector, start/stop and onFrame all read or write them.
    private val lock = Any()
    private val tracker = CueTracker(config)
    private val recentFrameSeconds = ArrayDeque<Double>()
    private var activeRegion: SubtitleRegion? = null
    private var frameIndex = 0
    // Set by onFrame when a frame's size differs from the region's, and cleared only when a
    // different region arrives, so the same region keeps requiring recalibration.
    private var frameSizeMismatch = false

    init {
        scope.launch {
            // combine emits only after each of the three flows has emitted once, then again on
            // every change of any of them.
            combine(
                profileStore.state,
                frameSource.zoomRatio,
                frameSource.isLandscape,
            ) { profileState, currentZoom, landscape ->
                Triple(profileState.regionOf(), currentZoom, landscape)
            }.collect { (region, currentZoom, landscape) ->
                onRegionOrZoom(region, currentZoom, landscape)
            }
        }
    }

    override fun start() {
        val currentRegion = synchronized(lock) {
            val current = mutableState.value
            // A return inside the synchronized block leaves start() itself, so nothing below runs
            // when reading is already on, blocked or regionless.
            if (current.isRunning || !current.canStart || current.needsRecalibration) return
            val region = activeRegion ?: return
            tracker.reset()
            frameIndex = 0
            recentFrameSeconds.clear()
            mutableState.update {
                it.copy(isRunning = true, rows = emptyList(), ocrMilliseconds = 0, framesPerSecond = 0f)
            }
            region
        }
        // Focus goes to the box centre as a fraction of the frame, e.g. left 100, width 200 in a
        // 1000-pixel-wide frame gives 0.2.
        currentRegion.box.run {
            frameSource.lockFocusAt(
                (left + width / 2f) / currentRegion.frameWidth,
                (top + height / 2f) / currentRegion.frameHeight,
            )
        }
        val started = frameSource.start(FrameRequest.Region(currentRegion.box), ::onFrame)
        // A refused start is undone through stop() so isRunning drops back to false.
        if (!started) {
            log("Reading could not start: the camera is not ready")
            stop()
        }
    }

    // Rows are kept, so the last read lines stay visible after stopping.
    override fun stop() {
        frameSource.stop()
        frameSource.unlockFocus()
        synchronized(lock) {
            mutableState.update { it.copy(isRunning = false, framesPerSecond = 0f) }
        }
    }

    private fun onRegionOrZoom(
        region: SubtitleRegion?,
        currentZoom: Float,
        isLandscape: Boolean,
    ) {
        // Moving is decided under the lock, but the frame request and focus are changed outside
        // it.
        synchronized(lock) { moveRunningRegion(region) }?.let { movedRegion ->
            frameSource.updateRequest(FrameRequest.Region(movedRegion.box))
            movedRegion.box.run {
                frameSource.lockFocusAt(
                    (left + width / 2f) / movedRegion.frameWidth,
                    (top + height / 2f) / movedRegion.frameHeight,
                )
            }
        }

        synchronized(lock) {
            if (region != activeRegion) frameSizeMismatch = false
            activeRegion = region
            // False when the region carries no saved orientation, so only a known, different
            // orientation counts.
            val orientationChanged = region?.wasCalibratedInLandscape?.let { it != isLandscape } == true
            val needsRecalibration = region?.let { saved ->
                frameSizeMismatch ||
                    orientationChanged ||
                    abs(currentZoom - saved.zoomRatio) > config.zoomTolerance
            } == true
            mutableState.update {
                it.copy(
                    canStart = region != null,
                    needsRecalibration = needsRecalibration,
                    regionViewRect = region.takeIf { !orientationChanged }?.let { savedRegion ->
                        ImageToViewMapper.map(
                            savedRegion.box,
                            savedRegion.frameWidth,
                            savedRegion.frameHeight,
                        )
                    },
                )
            }
        }
    }

    private fun moveRunningRegion(region: SubtitleRegion?): SubtitleRegion? {
        val currentRegion = activeRegion ?: return null
        // Null means no live move: nothing active, no new region, same region, or not running.
        if (region === null || region == currentRegion || !mutableState.value.isRunning) return null
        // A region saved at another frame size is not moved into; it only replaces activeRegion in
        // the second block of onRegionOrZoom.
        if (
            region.frameWidth != currentRegion.frameWidth ||
            region.frameHeight != currentRegion.frameHeight
        ) return null

        activeRegion = region
        return region
    }

    private fun onFrame(frame: CameraFrame): FrameOutcome {
        // Without a region the frame is reported as unchanged and nothing is read.
        val region = synchronized(lock) { activeRegion } ?: return FrameOutcome.TextUnchanged
        if (
            frame.frameWidth != region.frameWidth ||
            frame.frameHeight != region.frameHeight
        ) {
            log(
                "The camera picture is ${frame.frameWidth}x${frame.frameHeight}, " +
                    "the region was saved at ${region.frameWidth}x${region.frameHeight}",
            )
            // The flag lets later onRegionOrZoom calls keep needsRecalibration true for this
            // region.
            synchronized(lock) {
                frameSizeMismatch = true
                mutableState.update { it.copy(needsRecalibration = true) }
            }
            stop()
            return FrameOutcome.TextUnchanged
        }

        val startedAt = System.nanoTime()
        // Recognition runs outside the lock so region updates and stop() are not held up by it.
        val lines = try {
            recognizers
                .get(profileStore.activeOcrModel())
                .recognize(frame.image, RecognitionScope.Region)
        } catch (error: RecognitionFailure) {
            log("Text recognition failed: ${error.message}")
            stop()
            return FrameOutcome.TextUnchanged
        }
        val elapsedMilliseconds =
            ((System.nanoTime() - startedAt) / NANOS_PER_MILLISECOND).toInt()

        val context = LayoutContext(
            lineHeightPixels = region.lineHeightPixels.toDouble(),
            alignment = region.alignment,
            regionWidth = frame.image.width,
            centerX = region.centerXInBox,
        )
        val reading = RegionLayout.dropCapitals(
            RegionLayout.classify(lines, context, config = config),
            config,
        )

        synchronized(lock) {
            // stop() may have run during recognition, so a late result is dropped.
            if (!mutableState.value.isRunning) return FrameOutcome.TextUnchanged

            // After start() the first frame gets index 1.
            val index = ++frameIndex
            val events = tracker.observe(reading, index, frame.timeSeconds)
            val confirmedRows = events
                .filterIsInstance<TrackerEvent.Confirmed>()
                .map { ReadRow(it.observation.speaker, it.observation.text) }
            // A frame counts as unchanged only when the tracker produced no events at all.
            val quietFrame = events.isEmpty()

            recentFrameSeconds.addLast(frame.timeSeconds)
            // Keeps at least one time; e.g. with times 0 to 6 s and a 5 s window, frame 6 drops
            // time 0.
            while (
                recentFrameSeconds.size > 1 &&
                frame.timeSeconds - recentFrameSeconds.first() > FPS_WINDOW_SECONDS
            ) recentFrameSeconds.removeFirst()

            mutableState.update {
                // Only the newest eight rows are kept, older ones fall off the front.
                val rows = (it.rows + confirmedRows).takeLast(MAXIMUM_ROWS)
                it.copy(rows = rows, ocrMilliseconds = elapsedMilliseconds, framesPerSecond = framesPerSecond())
            }

            return if (quietFrame) FrameOutcome.TextUnchanged else FrameOutcome.TextChanged
        }
    }

    // Rate is intervals over span, e.g. 6 times spanning 2.5 s give 5 / 2.5 = 2.0.
    private fun framesPerSecond(): Float {
        if (recentFrameSeconds.size < 2) return 0f
        val elapsed = recentFrameSeconds.last() - recentFrameSeconds.first()
        if (elapsed <= 0.0) return 0f
        return ((recentFrameSeconds.size - 1) / elapsed).toFloat()
    }

    // Any profile state other than Ready yields no region, which disables starting.
    private fun ProfileState.regionOf(): SubtitleRegion? = when (this) {
        is ProfileState.Ready -> profile.region
        else -> null
    }

    private companion object {
        const val FPS_WINDOW_SECONDS = 5.0
        const val MAXIMUM_ROWS = 8
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
