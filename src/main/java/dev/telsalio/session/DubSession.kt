package dev.telsalio.session

import dev.telsalio.core.AppSettings
import dev.telsalio.core.CenterSource
import dev.telsalio.core.CharacterEdit
import dev.telsalio.core.DubEngine
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.EngineEvent
import dev.telsalio.core.FrameReading
import dev.telsalio.core.FrameTiming
import dev.telsalio.core.GameVoiceProfile
import dev.telsalio.core.LayoutContext
import dev.telsalio.core.LayoutTrace
import dev.telsalio.core.PerfStage
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.ReadingHealth
import dev.telsalio.core.ReadingHint
import dev.telsalio.core.RecognitionFailure
import dev.telsalio.core.RecognizedLine
import dev.telsalio.core.RegionLayout
import dev.telsalio.core.SpeechEvent
import dev.telsalio.core.SpeechFailure
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.SpeechRequest
import dev.telsalio.core.SubtitleColumn
import dev.telsalio.core.SubtitleRegion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything that runs while the user is dubbing a game.
 *
 * It owns no windows and no UI framework types, so the whole flow — frames in, reading delivered,
 * speech answered, events out — can be driven from a test with fakes for the outside world.
 *
 *  - Construct it with every collaborator, then call [start] with the current settings.
 *  - Frames delivered by the [FrameSource] are recognized, laid out and passed to the engine's
 *    [dev.telsalio.core.DubEngine.ingest].
 *  - What happens to speech is reported through [handleSpeech].
 *  - Events ([dev.telsalio.core.EngineEvent]) come back through [DubSessionListener].
 *
 * Methods are called from the UI thread and from speech coroutines, so shared state is guarded by
 * a single lock.
 */
class DubSession(
    private val frameSource: FrameSource,
    private val recognizers: RecognizerProvider,
    private val output: SpeechOutput,
    private val engine: DubEngine,
    initialRegion: SubtitleRegion,
    private val scope: CoroutineScope,
    private val listener: DubSessionListener,
    private val clock: () -> Double = { System.nanoTime() / NANOS_PER_SECOND },
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
    private val trace: ((String) -> Unit)? = null,
    private val perf: PerfWindow? = null,
) {
    private val lock = Any()
    private var isRunning = false

    // Only mutated while holding [lock].
    @Volatile
    private var region = initialRegion
    // Reported back to the UI only when the set actually changes.
    private var shownHints: List<ReadingHint> = emptyList()
    private val hintTracker = HintTracker(config)
    // Where the subtitle column seems to sit, learnt from the frames that were actually read.
    private val column = SubtitleColumn(config)

    // Dedup for trace: frames whose recognized text did not change are not traced again until
    // TRACE_INTERVAL_SECONDS have passed.
    private var lastTracedTexts: List<String>? = null
    private var lastTracedSeconds = 0.0

    // Empty frames are not traced one by one; their count travels with the next traced reading.
    private var emptyFramesSinceTrace = 0

    // Gap between consecutive captured frames.
    private var previousFrameSeconds: Double? = null

    // Null while recognition is healthy. Set on the first failed frame, cleared on the first good
    // one and by a start; stopping the run is what happens when it stays set too long.
    private var recognizerFailingSince: Double? = null
    private var frameIndex = 0

    /** Starts reading the screen and speaking. False when the camera is not ready. */
    fun start(settings: AppSettings): Boolean {
        synchronized(lock) {
            // A second start keeps the running state and does not apply the given settings.
            if (isRunning) return true
            isRunning = true
            lastTracedTexts = null
            lastTracedSeconds = 0.0
            previousFrameSeconds = null
            emptyFramesSinceTrace = 0
            recognizerFailingSince = null
            // A fresh run starts without the previous run's column and hints.
            column.reset()
            resetHints()
            engine.update(settings)
            applyToOutput(settings)
        }
        // Region is volatile, so it can be read here after the lock is released.
        val box = region.box
        // Focus is given as a fraction of the frame: a box at left 100 and width 200 in a
        // 1000-pixel frame gives (100 + 100) / 1000 = 0.2.
        frameSource.lockFocusAt(
            (box.left + box.width / 2f) / region.frameWidth,
            (box.top + box.height / 2f) / region.frameHeight,
        )
        // The camera is told which part of the screen to deliver.
        val started = frameSource.start(FrameRequest.Region(box)) { frame -> onFrame(frame) }
        // Only the flag and focus are undone; the reset column and hints and the applied settings
        // stay.
        if (!started) {
            synchronized(lock) { isRunning = false }
            frameSource.unlockFocus()
            log("The run could not start: the camera is not ready")
        }
        return started
    }

    /**
     * Reads a different part of the frames the running camera already provides.
     *
     * Ignored when the run is not going or when the new region was saved for a different frame size.
     */
    fun updateRegion(newRegion: SubtitleRegion) {
        val moved: SubtitleRegion
        synchronized(lock) {
            if (!isRunning || newRegion == region) return
            // The camera's frame size is fixed for a run: a region saved for another size does
            // not transfer.
            if (newRegion.frameWidth != region.frameWidth ||
                newRegion.frameHeight != region.frameHeight
            ) return
            region = newRegion
            // The camera is told about the region stored under the lock, not whatever a later call
            // may have set since.
            moved = newRegion
            // The learnt column and the hints from the old place no longer apply.
            column.reset()
            resetHints()
        }
        // The camera has to be told where the box went.
        frameSource.updateRequest(FrameRequest.Region(moved.box))
        val box = moved.box
        frameSource.lockFocusAt(
            (box.left + box.width / 2f) / moved.frameWidth,
            (box.top + box.height / 2f) / moved.frameHeight,
        )
    }

    fun stop(reason: SessionEnd = SessionEnd.Stopped) {
        // Reading and clearing the flag in one locked step lets exactly one caller continue, even
        // when a size mismatch, repeated recognition failures and the UI all call stop at once.
        val wasRunning = synchronized(lock) { isRunning.also { isRunning = false } }
        if (!wasRunning) return // stopping twice is not an error
        // These run outside the lock; because isRunning is already false, frames and speech events
        // that arrive meanwhile are dropped by onFrame and handleSpeech.
        frameSource.stop()
        frameSource.unlockFocus()
        output.stop()
        synchronized(lock) {
            // The engine's final events are still carried out even though the run is already
            // marked stopped.
            execute(engine.stop(), clock())
            hintTracker.reset()
            shownHints = emptyList()
            // Unlike resetHints, the listener is always told, whether or not hints were showing.
            listener.onHints(emptyList())
            listener.onEnded(reason)
        }
    }

    /** Applies settings changed while the run was going. */
    fun update(settings: AppSettings) {
        synchronized(lock) {
            engine.update(settings)
            applyToOutput(settings)
            // Tempo changes caused by the new settings are sent to the output right away.
            applyTempoUpdates(clock())
        }
    }

    /** Applies a character edit. */
    fun apply(edit: CharacterEdit, characterId: String) {
        synchronized(lock) { execute(engine.apply(edit, characterId), clock()) }
    }

    /** Switches to the given voice set for this game. */
    fun useVoiceProfile(profile: GameVoiceProfile?) {
        synchronized(lock) { execute(engine.useVoiceProfile(profile), clock()) }
    }

    private fun applyToOutput(settings: AppSettings) {
        output.setVolume(settings.volume)
        output.setRateMultiplier(settings.rateMultiplier)
        output.setGeminiEnabled(settings.geminiEnabled)
    }

    /** Reads one frame and tells the camera whether its text changed. */
    private fun onFrame(frame: CameraFrame): FrameOutcome {
        // A frame can be delivered after stop(); it must not reach the engine afterwards.
        if (!synchronized(lock) { isRunning }) return FrameOutcome.TextUnchanged

        // The region's coordinates only hold for the frame size it was saved at.
        val current = region
        // A mismatch ends the run instead of skipping the frame, since every later frame would be
        // wrong the same way.
        if (frame.frameWidth != current.frameWidth ||
            frame.frameHeight != current.frameHeight
        ) {
            log(
                "The camera picture is ${frame.frameWidth}x${frame.frameHeight}, " +
                    "the region was saved at ${current.frameWidth}x${current.frameHeight}",
            )
            stop(SessionEnd.RegionInvalid)
            return FrameOutcome.TextUnchanged
        }

        // Recognition runs outside the lock, so a slow recognizer does not hold up speech
        // callbacks or settings changes from the UI.
        val ocrStarted = System.nanoTime()
        // The recognizer is picked by the OCR model of the subtitle language.
        val lines = try {
            recognizers.get(config.subtitleLanguage.ocrModel)
                .recognizeRegion(frame.image, current.lineHeightPixels.toDouble())
        } catch (failure: RecognitionFailure) {
            return onRecognizerFailure(frame, failure)
        }
        // 12_500_000 nanoseconds give 12.5 ms.
        val ocrMilliseconds = (System.nanoTime() - ocrStarted) / NANOS_PER_MILLISECOND

        // The flag is checked again because stop may have run while recognition was busy.
        return synchronized(lock) {
            // A recognized line must not reach an engine that has stopped: it would be queued and
            // spoken after the run ended.
            if (!isRunning) return@synchronized FrameOutcome.TextUnchanged
            recognizerFailingSince = null

            // The learnt column centre wins over the saved one.
            val learnt = column.centerX
            // The source is taken before this frame's samples are learnt below, so it names the
            // centre this frame's layout actually used.
            val centerSource = when {
                learnt != null -> CenterSource.Learnt(column.sampleCount)
                current.centerXInBox != null -> CenterSource.Saved
                else -> CenterSource.None
            }
            val context = LayoutContext(
                lineHeightPixels = current.lineHeightPixels.toDouble(),
                alignment = current.alignment,
                regionWidth = frame.image.width,
                centerX = learnt ?: current.centerXInBox,
            )

            val engineStarted = System.nanoTime()
            val known = engine.profile.characters.map { it.name }
            // Layout turns the recognized lines into the reading the engine works with.
            val layout = RegionLayout.layout(lines, context, known, config)
            // Samples learnt here only affect the next frame's layout.
            for (sample in layout.columnSamples) column.learn(sample)
            // Only frames that reach the engine are counted; a failed frame reports the index of
            // the last good one.
            frameIndex += 1
            val events = engine.ingest(
                reading = layout.reading,
                frameIndex = frameIndex,
                now = frame.timeSeconds,
                ocrMilliseconds = ocrMilliseconds,
            )
            perf?.record(PerfStage.Engine, (System.nanoTime() - engineStarted) / NANOS_PER_MILLISECOND)
            observeHints(lines, context, frame.image.height, frame.timeSeconds)
            traceFrame(lines, engine.lastReading, context, known, frame.timeSeconds, ocrMilliseconds, centerSource)
            execute(events, frame.timeSeconds)
            traceLostCues(frame.timeSeconds)
            // A text change wins over an empty reading.
            when {
                engine.didTextChange -> FrameOutcome.TextChanged
                layout.reading.rows.isEmpty() -> FrameOutcome.NoText
                else -> FrameOutcome.TextUnchanged
            }
        }
    }

    /**
     * Lives between frames on purpose: an assessment is one frame, and the problem is what stays
     * wrong. Must be called with the session lock held.
     */
    private fun observeHints(
        lines: List<RecognizedLine>,
        context: LayoutContext,
        imageHeight: Int,
        timeSeconds: Double,
    ) {
        val health = ReadingHealth.assess(lines, context, imageHeight, config)
        val update = hintTracker.observe(health, timeSeconds)
        // Only the changes are traced.
        trace?.let { write ->
            for (change in update.changes) {
                write(
                    LayoutTrace.describeHint(
                        change.hint, change.isShown, change.flaggedFrames, change.windowFrames, health,
                    ),
                )
            }
        }
        // Lists are compared by content, so an unchanged set does not reach the listener.
        if (update.hints == shownHints) return
        shownHints = update.hints
        listener.onHints(update.hints)
    }

    /** A new start is new judgement: hints about the previous reading stop applying. */
    private fun resetHints() {
        hintTracker.reset()
        // The listener is told only when there were hints to take away.
        if (shownHints.isEmpty()) return
        shownHints = emptyList()
        listener.onHints(emptyList())
    }

    private fun traceFrame(
        lines: List<RecognizedLine>,
        reading: FrameReading,
        context: LayoutContext,
        knownNames: List<String>,
        timeSeconds: Double,
        ocrMilliseconds: Double,
        centerSource: CenterSource,
    ) {
        val write = trace ?: return

        // Captured before anything is deduplicated: the gap is a property of the pipeline, not of
        // the text.
        val intervalSeconds = previousFrameSeconds?.let { timeSeconds - it }
        previousFrameSeconds = timeSeconds

        // The first empty frame after a traced reading is written at once with a count of 0; later
        // empty frames are only counted. Clearing the last texts makes the next non-empty reading
        // traced even if it repeats the text from before the gap.
        if (lines.isEmpty()) {
            if (lastTracedTexts == null) {
                emptyFramesSinceTrace++
            } else {
                write(
                    LayoutTrace.describeNoLines(
                        frameIndex,
                        FrameTiming(ocrMilliseconds, intervalSeconds, 0),
                    ),
                )
            }
            lastTracedTexts = null
            return
        }
        val texts = lines.map { it.text }
        // An unchanged reading is traced again at most once per TRACE_INTERVAL_SECONDS.
        if (texts == lastTracedTexts && timeSeconds - lastTracedSeconds < TRACE_INTERVAL_SECONDS) return
        lastTracedTexts = texts
        lastTracedSeconds = timeSeconds

        val timing = FrameTiming(ocrMilliseconds, intervalSeconds, emptyFramesSinceTrace)
        emptyFramesSinceTrace = 0
        write(
            LayoutTrace.describe(
                frameIndex, lines, reading, context, knownNames, config, timing, centerSource,
            ),
        )
    }

    private fun traceLostCues(timeSeconds: Double) {
        val write = trace ?: return
        for (cue in engine.lostCues) write(LayoutTrace.describeLost(cue, timeSeconds))
    }

    private fun onRecognizerFailure(frame: CameraFrame, failure: RecognitionFailure): FrameOutcome {
        log("Text recognition failed: ${failure.message}")
        val shouldStop = synchronized(lock) {
            // As for a recognized frame, a stopped engine hears nothing of a failure.
            if (!isRunning) return FrameOutcome.TextUnchanged
            // The engine hears about a failure once per failing stretch; later failures only
            // measure its length.
            val failingSince = recognizerFailingSince
            if (failingSince == null) {
                recognizerFailingSince = frame.timeSeconds
                execute(engine.recognitionFailed(frameIndex, frame.timeSeconds), frame.timeSeconds)
            }
            // The run stops once recognition has kept failing for the configured limit.
            frame.timeSeconds - (failingSince ?: frame.timeSeconds) >=
                config.recognizerFailureLimitSeconds
        }
        // Called after the lock is released, so stop does its camera and output work outside it,
        // as it does everywhere else.
        if (shouldStop) stop(SessionEnd.RecognizerFailed)
        return FrameOutcome.TextUnchanged
    }

    // Every caller holds the session lock. Events run in the engine's order, and queued tempo
    // changes go out only after all of them.
    private fun execute(events: List<EngineEvent>, now: Double) {
        for (event in events) when (event) {
            is EngineEvent.PrefetchSpeech -> output.prefetch(event.request)
            is EngineEvent.StartSpeaking -> startSpeech(event.request)
            is EngineEvent.Log -> listener.onLog(event.entry)
            is EngineEvent.ProfileChanged -> listener.onCharacters(event.profile)
            // The lists are read from the engine at dispatch time, not carried in the event.
            EngineEvent.LinesChanged -> listener.onLines(engine.active, engine.waiting)
            is EngineEvent.VoicePacesChanged -> listener.onVoicePaces(event.secondsPerCharacter)
        }
        applyTempoUpdates(now)
    }

    /** Sends the tempo changes the engine has queued up to [now] to the output. */
    private fun applyTempoUpdates(now: Double) {
        for (update in engine.takeTempoUpdates(now)) {
            output.setTempo(update.lineId, update.tempo, update.rampSeconds)
        }
    }

    private fun startSpeech(request: SpeechRequest) {
        val events = output.speak(request)
        // Each event takes the lock separately inside handleSpeech, so a long utterance never
        // holds it between events.
        scope.launch {
            var sawEnd = false
            events.collect { event ->
                if (event !is SpeechEvent.Started && event !is SpeechEvent.Received) sawEnd = true
                handleSpeech(request.id, event)
            }
            // Speech that ends without Finished or Failed is answered with a failure, so the
            // engine is never left waiting for it.
            if (!sawEnd) {
                handleSpeech(
                    request.id,
                    SpeechEvent.Failed(
                        SpeechFailure.Unavailable("speech ended without a result"),
                    ),
                )
            }
        }
    }

    /**
     * Callable from any thread: real implementations deliver events from speech callbacks.
     * Engine work is serialised by the session lock.
     */
    internal fun handleSpeech(id: String, event: SpeechEvent) {
        synchronized(lock) {
            // Events after stop, including the synthetic failure below, are dropped.
            if (!isRunning) return
            // Time is taken inside the lock so the times given to the engine rise in the order the
            // calls reach it.
            val now = clock()
            val events = when (event) {
                is SpeechEvent.Started -> {
                    listener.onSpeechStarted(event.fromCache)
                    engine.speechStarted(
                        id,
                        event.synthesisMilliseconds,
                        event.leadingSilenceMilliseconds,
                        event.engine,
                        event.fromCache,
                        event.isPrefetched,
                        now,
                    )
                }
                is SpeechEvent.Received -> engine.speechReceived(id, event.audioSeconds)
                SpeechEvent.Finished -> engine.speechFinished(id, now)
                is SpeechEvent.Failed -> {
                    listener.onSpeechFailed(event.failure)
                    engine.speechFailed(id, now, event.failure)
                }
            }
            execute(events, now)
        }
    }

    private companion object {
        /**
         * Only differences between clock readings mean anything, since nanoTime has no fixed
         * origin.
         */
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val NANOS_PER_MILLISECOND = 1_000_000.0

        /** How often an unchanged reading is traced again. */
        const val TRACE_INTERVAL_SECONDS = 1.0
    }
}
