package dev.telsalio.session

import dev.telsalio.core.CalibrationCollector
import dev.telsalio.core.CollectedLine
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.ImageToViewMapper
import dev.telsalio.core.PixelRect
import dev.telsalio.core.RecognitionFailure
import dev.telsalio.core.RecognitionScope
import dev.telsalio.core.RegionContext
import dev.telsalio.core.RegionDeriver
import dev.telsalio.core.RegionOutcome
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.ViewRect

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The real [CalibrationController]: collects subtitle lines from the camera, derives a placement
 * region from the lines the player selects, and saves a region adjusted by hand.
 * Every `RecognitionFailure` is caught right here.
 *
 * @param frameSource      the app's camera; its `zoomRatio` is what a hand-adjusted region is saved against
 * @param recognizers      hands over the OCR model [activeOcrModel] names
 * @param profileStore     saves the finished placement region (every save runs on [ioDispatcher])
 * @param scope            runs the collecting clock and the saves
 * @param ioDispatcher     runs the profile writes
 * @param clock            provides a timestamp in milliseconds
 * @param config           how many selected lines are needed and how long to collect
 * @param log              records why the region was not saved and why text recognition stopped
 */
class DefaultCalibrationController(
    private val frameSource: FrameSource,
    private val recognizers: RecognizerProvider,
    private val profileStore: ProfileStore,
    /** Runs the collecting clock and the saves. */
    private val scope: CoroutineScope,
    /** Runs the profile writes. */
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: () -> Long,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
) : CalibrationController {

    /** Guards the calibration state; every calibration event is handled one at a time. */
    private val lock = Any()

    private val mutableState = MutableStateFlow<CalibrationUiState>(CalibrationUiState.Idle)
    override val state: StateFlow<CalibrationUiState> = mutableState

    private var collector = CalibrationCollector(config)
    private var elapsedSeconds = 0
    private var ticker: Job? = null
    private var lines: List<CollectedLine> = emptyList()
    private var selectedIds: Set<Int> = emptySet()
    private var lowerGroup: List<CollectedLine> = emptyList()

    /** The facts of the last frame collected from, or null before one has been seen. */
    private var lastFrame: FrameFacts? = null

    /** Set while a save runs; another save cannot be started until it has come back. */
    private var isSaving = false

    override fun startCollecting() {
        synchronized(lock) {
            // A fresh collector and a cleared lastFrame keep lines and frame sizes from an earlier
            // pass out of this one.
            collector = CalibrationCollector(config)
            lastFrame = null
            beginCollecting()
        }
    }

    override fun backToCollecting() {
        synchronized(lock) {
            // Only states reached after collecting, other than Saved, can resume. The lines
            // collected so far are kept.
            when (mutableState.value) {
                is CalibrationUiState.Idle,
                is CalibrationUiState.Collecting,
                is CalibrationUiState.Saved -> return

                // The collector is kept, so the lines found so far stay collected.
                else -> beginCollecting()
            }
        }
    }

    override fun finishCollecting() {
        synchronized(lock) {
            if (mutableState.value !is CalibrationUiState.Collecting) return
            stopCollecting()
            lines = collector.lines()
            // The selection is cleared because its ids refer to the line list being replaced.
            selectedIds = emptySet()
            mutableState.value = when {
                lines.isEmpty() -> CalibrationUiState.NothingFound
                // Lines exist but cannot reach the selection minimum, so choosing is skipped.
                lines.size < config.minimumSelectedLines -> CalibrationUiState.TooFewLines(lines.size)
                else -> choosingState()
            }
        }
    }

    override fun toggleLine(lineId: Int) {
        synchronized(lock) {
            if (mutableState.value !is CalibrationUiState.Choosing) return
            // Unknown ids are ignored, so selectedIds only ever holds ids from the listed lines.
            if (lines.none { it.id == lineId }) return
            selectedIds = if (lineId in selectedIds) selectedIds - lineId else selectedIds + lineId
            mutableState.value = choosingState()
        }
    }

    override fun confirmSelection() {
        synchronized(lock) {
            if (mutableState.value !is CalibrationUiState.Choosing) return
            if (selectedIds.size < config.minimumSelectedLines) return
            val selected = lines.filter { it.id in selectedIds }
            deriveAndSave(selected)
        }
    }

    override fun useLowerGroup() {
        synchronized(lock) {
            if (mutableState.value !is CalibrationUiState.GroupsFarApart) return
            deriveAndSave(lowerGroup)
        }
    }

    override fun saveAdjustedRegion(viewRect: ViewRect) {
        synchronized(lock) {
            // A second request while a save is running is dropped without any message.
            if (isSaving) return

            // The region already in the profile, if any.
            val existing = (profileStore.state.value as? ProfileState.Ready)?.profile?.region
            val frame = frameSizeFor(existing)
            if (frame == null) {
                // A region can only be placed against a known frame size.
                log("The region was not saved: the camera picture size is not known")
                return
            }
            val region = adjustedRegion(viewRect, frame, existing)

            // A calibration pass still collecting is given up.
            if (mutableState.value is CalibrationUiState.Collecting) stopCollecting()
            isSaving = true
            scope.launch(ioDispatcher) {
                // The write runs without the lock held, and the lock is taken again only to record
                // the result.
                val result = profileStore.saveRegion(region)
                synchronized(lock) {
                    isSaving = false
                    when (result) {
                        is SaveResult.Saved -> {
                            mutableState.value = CalibrationUiState.Saved(
                                region = region,
                                viewRect = ImageToViewMapper.map(region.box, region.frameWidth, region.frameHeight),
                                isTextSmall = false,
                            )
                        }
                        is SaveResult.Failed -> {
                            log("The region could not be saved: ${result.message}")
                            // A pass given up for this save, and not restarted since, collects again.
                            if (mutableState.value is CalibrationUiState.Collecting && ticker == null) beginCollecting()
                        }
                    }
                }
            }
        }
    }

    /**
     * The frame a hand-adjusted region is placed against: the existing region's when it was
     * calibrated in the current orientation, otherwise the last frame's when that matches the
     * orientation, otherwise the existing region's turned a quarter.
     */
    private fun frameSizeFor(old: SubtitleRegion?): FrameFacts? {
        val landscape = frameSource.isLandscape.value
        val last = lastFrame
        if (old != null && old.wasCalibratedInLandscape == landscape) {
            return FrameFacts(old.frameWidth, old.frameHeight, old.rotationDegrees, old.zoomRatio)
        }
        // && binds tighter than ||, so this reads (last matches the orientation) or (no existing
        // region). With no existing region, the last frame is returned whatever its orientation,
        // or null if no frame has been seen yet.
        if (last != null && (last.width > last.height) == landscape || old == null) {
            return last
        }
        // Width and height are swapped for the quarter turn, while rotation and zoom are kept from
        // the existing region.
        return FrameFacts(old.frameHeight, old.frameWidth, old.rotationDegrees, old.zoomRatio)
    }

    private fun adjustedRegion(
        viewRect: ViewRect,
        frame: FrameFacts,
        existing: SubtitleRegion?,
    ): SubtitleRegion {
        val w = frame.width
        val h = frame.height
        // The edges may come in either order: normalise first, then clamp each to the frame.
        val viewLeft = minOf(viewRect.left, viewRect.right).coerceIn(0f, 1f)
        val pixelLeft = (viewLeft * w).roundToInt()
        val viewRight = maxOf(viewRect.left, viewRect.right).coerceIn(0f, 1f)
        val pixelRight = (viewRight * w).roundToInt()
        val viewTop = minOf(viewRect.top, viewRect.bottom).coerceIn(0f, 1f)
        val pixelTop = (viewTop * h).roundToInt()
        val viewBottom = maxOf(viewRect.top, viewRect.bottom).coerceIn(0f, 1f)
        val pixelBottom = (viewBottom * h).roundToInt()

        // The existing region's measured line height, when it is positive.
        val carryOver = existing?.lineHeightPixels?.takeIf { it > 0f }
        // When the measured height is missing or not positive, it falls back to a share of the
        // frame height.
        val lineHeight = carryOver ?: (DEFAULT_LINE_HEIGHT_FRACTION * h)
        // At least four lines wide and one line tall, held to the frame.
        val width = (pixelRight - pixelLeft)
            .coerceAtLeast(ceil(lineHeight * MINIMUM_WIDTH_IN_LINES).toInt())
            .coerceIn(1, w)
        val height = (pixelBottom - pixelTop)
            .coerceAtLeast(ceil(lineHeight).toInt())
            .coerceIn(1, h)
        // Width is at most w, so the range 0..w - width is never empty. The box is shifted back
        // inside the frame rather than shrunk. For example, w = 1920, width = 400 and pixelLeft =
        // 1700 gives left = 1520.
        val left = pixelLeft.coerceIn(0, w - width)
        val top = pixelTop.coerceIn(0, h - height)

        // With no carried-over line height, lineHeightPixels is the final box height divided by
        // three. A 90-pixel box gives 30.
        return SubtitleRegion(
            box = PixelRect(left = left, top = top, width = width, height = height),
            frameWidth = w,
            frameHeight = h,
            rotationDegrees = frame.rotationDegrees,
            zoomRatio = frameSource.zoomRatio.value,
            // The measured size if there is one; otherwise a share of the drawn height.
            lineHeightPixels = carryOver ?: (height / LINES_IN_NEW_REGION),
            alignment = existing?.alignment ?: SubtitleAlignment.Centered,
            calibratedAtEpochMilliseconds = clock.invoke(),
            centerX = existing?.centerX,
        )
    }

    override fun cancel() {
        synchronized(lock) {
            stopCollecting()
            // The selection and any lower group are dropped along with the collector, so a later
            // pass starts empty.
            collector = CalibrationCollector(config)
            lines = emptyList()
            selectedIds = emptySet()
            lowerGroup = emptyList()
            mutableState.value = CalibrationUiState.Idle
        }
    }

    private fun beginCollecting() {
        // This ends any earlier ticker and camera stream first, so two passes never run side by
        // side.
        stopCollecting()
        elapsedSeconds = 0
        frameSource.unlockFocus()
        // The state becomes Collecting before the camera starts, so frames that arrive at once
        // pass the Collecting check in onFrame.
        mutableState.value = CalibrationUiState.Collecting(
            distinctLineCount = collector.distinctLineCount,
            elapsedSeconds = elapsedSeconds,
        )
        val started = frameSource.start(FrameRequest.WholeFrame) { onFrame(it) }
        if (!started) {
            log("Calibration could not start: the camera is not ready")
            mutableState.value = CalibrationUiState.Idle
            return
        }
        // The delay comes before the first tick, so the first count arrives after one second. Each
        // tick takes the lock itself.
        ticker = scope.launch {
            do {
                delay(ONE_SECOND_MILLISECONDS)
            } while (tick())
        }
    }

    private fun stopCollecting() {
        ticker?.cancel()
        ticker = null
        frameSource.stop()
    }

    /** Advances the collecting clock; returns false once collecting is over, and the loop stops. */
    private fun tick(): Boolean = synchronized(lock) {
        // Once collecting has ended by any route, the next tick ends the loop.
        if (mutableState.value !is CalibrationUiState.Collecting) return@synchronized false
        elapsedSeconds++
        if (elapsedSeconds >= config.collectingSafetyStopSeconds) {
            // This stops the ticker whose coroutine is running this tick. Returning false ends the
            // loop in any case, and the re-entrant lock lets finishCollecting take it again here.
            finishCollecting()
            return@synchronized false
        }
        mutableState.value = CalibrationUiState.Collecting(
            distinctLineCount = collector.distinctLineCount,
            elapsedSeconds = elapsedSeconds,
        )
        true
    }

    /** Recognizes the whole frame and adds its lines to the collector. */
    private fun onFrame(frame: CameraFrame): FrameOutcome {
        // Recognition runs outside the lock, so a slow frame does not hold up other calibration
        // events.
        val recognized = try {
            recognizers.get(profileStore.activeOcrModel()).recognize(frame.image, RecognitionScope.FullFrame)
        } catch (failure: RecognitionFailure) {
            // failed takes the lock itself and only ends a pass that is still collecting.
            return failed(failure)
        }

        // Collecting was stopped while the frame was still recognizing: a line found now
        // belongs to a pass already given up, and must not reach the next one.
        return synchronized(lock) {
            if (mutableState.value !is CalibrationUiState.Collecting) return@synchronized FrameOutcome.TextUnchanged
            collector.add(frame.image, recognized)
            // Only frames accepted into the current pass update the frame size used for deriving
            // and adjusting.
            lastFrame = FrameFacts(frame.frameWidth, frame.frameHeight, frame.rotationDegrees, frame.zoomRatio)
            mutableState.value = CalibrationUiState.Collecting(
                distinctLineCount = collector.distinctLineCount,
                elapsedSeconds = elapsedSeconds,
            )
            FrameOutcome.TextChanged
        }
    }

    private fun failed(failure: RecognitionFailure): FrameOutcome {
        log("Text recognition failed: ${failure.message}")
        synchronized(lock) {
            // A pass whose frames can no longer be read ends with nothing found.
            if (mutableState.value is CalibrationUiState.Collecting) {
                stopCollecting()
                mutableState.value = CalibrationUiState.NothingFound
            }
        }
        return FrameOutcome.TextUnchanged
    }

    private fun choosingState() = CalibrationUiState.Choosing(
        rows = lines.map {
            CalibrationRow(
                lineId = it.id,
                text = it.text,
                thumbnail = LineThumbnail(it.thumbnail.width, it.thumbnail.height, it.thumbnail.toArgb()),
                looksLikeCue = it.looksLikeCue,
                isSelected = it.id in selectedIds,
            )
        },
        selectedCount = selectedIds.size,
        canConfirm = selectedIds.size >= config.minimumSelectedLines,
    )

    private fun deriveAndSave(selected: List<CollectedLine>) {
        // With no frame seen in this pass, there is no size to derive against, and nothing
        // happens.
        val frame = lastFrame ?: return
        // One save at a time.
        if (isSaving) return
        val context = RegionContext(frame.width, frame.height, frame.rotationDegrees, frame.zoomRatio, clock.invoke())
        when (val outcome = RegionDeriver.derive(selected, context, config)) {
            is RegionOutcome.GroupsFarApart -> {
                // The lower group is kept so useLowerGroup can derive from it without reselecting.
                lowerGroup = outcome.lowerGroup
                mutableState.value = CalibrationUiState.GroupsFarApart
            }
            is RegionOutcome.Derived -> {
                // The flag is set before launching and cleared only under the lock when the save
                // returns, for either result.
                isSaving = true
                scope.launch(ioDispatcher) {
                    val result = profileStore.saveRegion(outcome.region)
                    // A pass cancelled or restarted while the save ran is not shown as saved.
                    synchronized(lock) {
                        isSaving = false
                        if (mutableState.value !is CalibrationUiState.Choosing
                            && mutableState.value !is CalibrationUiState.GroupsFarApart) return@launch
                        when (result) {
                            is SaveResult.Saved -> mutableState.value = CalibrationUiState.Saved(
                                region = outcome.region,
                                viewRect = ImageToViewMapper.map(
                                    outcome.region.box,
                                    outcome.region.frameWidth,
                                    outcome.region.frameHeight,
                                ),
                                isTextSmall = outcome.isTextSmall,
                            )
                            is SaveResult.Failed -> log("The region could not be saved: ${result.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Size, rotation and zoom of a camera frame.
     *
     * @property width            the frame's width, in pixels
     * @property height           the frame's height, in pixels
     * @property rotationDegrees  which way up the frame was
     * @property zoomRatio        the zoom the frame was taken at
     */
    private class FrameFacts(
        val width: Int,
        val height: Int,
        val rotationDegrees: Int,
        val zoomRatio: Float,
    )

    private companion object {
        const val ONE_SECOND_MILLISECONDS = 1_000L

        /**
         * The on-screen size of the subtitles, as a fraction of the frame's height, assumed
         * when no line height has been measured.
         */
        const val DEFAULT_LINE_HEIGHT_FRACTION = 0.02f

        /** The width an adjusted region is never allowed to shrink past, in lines. */
        const val MINIMUM_WIDTH_IN_LINES = 4f

        /** The number of lines a drawn region is taken to hold when nothing has been measured. */
        const val LINES_IN_NEW_REGION = 3f
    }
}
