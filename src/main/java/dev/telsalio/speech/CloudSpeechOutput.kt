/*
 * Speaks lines through one cloud speech synthesizer, streaming each line's audio into an AudioSink
 * as chunks arrive. A line either serves audio from the AudioCache, takes over a prefetch of the
 * same line, or sends its own request. Shared bookkeeping sits behind one lock: live lines,
 * pending prefetches, and "flights" (running requests by cache key) that later requests with the
 * same key wait on. Each stream's Progress is guarded by its own monitor. Account refusals block
 * all later requests until prepare runs again, and connection failures feed a circuit breaker. A
 * keep-warm loop pings the synthesizer after idle periods.
 */
package dev.telsalio.speech

import dev.telsalio.core.ActingDirector
import dev.telsalio.core.AppWarning
import dev.telsalio.core.AudioCache
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.AudioSink
import dev.telsalio.core.AudioSinkException
import dev.telsalio.core.CloudVoiceCatalog
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.LeadingSilenceTrimmer
import dev.telsalio.core.SpeakerRole
import dev.telsalio.core.SpeechCacheKey
import dev.telsalio.core.SpeechEngine
import dev.telsalio.core.SpeechEvent
import dev.telsalio.core.SpeechFailure
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.SpeechRequest
import dev.telsalio.core.SpeechStyle
import dev.telsalio.core.SpeechSynthesisError
import dev.telsalio.core.SpeechSynthesizer
import dev.telsalio.core.SynthesisReceipt
import dev.telsalio.core.SynthesisRequest
import dev.telsalio.core.TtsCircuitBreaker
import dev.telsalio.core.VoiceMix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max

/**
 * Speech output that speaks every line with the cloud Gemini voice.
 *
 * It streams each request into the sink as audio arrives, caches finished lines,
 * lets a line take over a running prefetch of the same line, pauses requests
 * through a circuit breaker after failures, retries a transient failure once, and
 * keeps the service warm with periodic pings.
 */
class CloudSpeechOutput(
    private val synthesizer: SpeechSynthesizer,
    private val sink: AudioSink,
    private val cache: AudioCache,
    private val scope: CoroutineScope,
    private val config: EngineConfig = EngineConfig.standard,
    private val monotonicSeconds: () -> Double = { System.nanoTime() / NANOS_PER_SECOND },
    private val sleep: suspend (Double) -> Unit = { seconds ->
        delay((seconds * MILLISECONDS_PER_SECOND).toLong())
    },
    private val log: (String) -> Unit = {},
    private val trace: (String) -> Unit = {},
) : SpeechOutput {

    // Guards every mutable field below and each ActiveLine's vars. Each Progress is guarded by its
    // own monitor instead.
    private val lock = Any()
    private val breaker = TtsCircuitBreaker(config)
    // Live lines by request id. A line counts as current only while it is in this map; end and
    // stop remove it, and coroutines check membership before doing more work.
    private val lines = HashMap<String, ActiveLine>()
    // Prefetches not yet claimed by a line, by request id. run removes an entry, and stop clears
    // them all.
    private val prefetches = HashMap<String, Prefetch>()
    // Running requests, both line requests and prefetches, with their cache key and start order.
    // awaitEarlier reads this list.
    private val flights = ArrayList<Flight>()
    // Prefetch jobs still running, kept apart from the map so stop can cancel ones already claimed
    // by a line.
    private val runningPrefetches = HashSet<Prefetch>()
    // Increases once per speak call. Overlap gain uses it to decide which of two lines started
    // earlier.
    private var nextStartOrder = 0L
    // Shared by prefetches and line requests, so flights with the same key are ordered across both
    // kinds.
    private var flightCount = 0L
    private var keepWarmJob: Job? = null
    // Set at construction, so the first keep-warm ping waits a full interval from here.
    private var lastActivity = monotonicSeconds()
    private var accountWarning: AppWarning? = null
    // The last failure recorded with the breaker. A refused request reports it instead of a
    // generic message.
    private var breakerFailure: SpeechFailure? = null

    // Starts the sink and the synthesizer and turns their errors into warnings. A sink failure
    // only warns. Keep-warm starts only when the synthesizer prepares without error.
    override suspend fun prepare(): List<AppWarning> {
        // Cleared first, so a repeated prepare lifts an earlier sign-in or subscription block when
        // the synthesizer now succeeds.
        synchronized(lock) { accountWarning = null }
        val warnings = mutableListOf<AppWarning>()
        try {
            sink.start()
        } catch (error: AudioSinkException) {
            log("The sound output could not start: ${error.message}")
            warnings += AppWarning.SoundUnavailable
        }
        try {
            synthesizer.prepare()
            startKeepWarm()
        } catch (error: SpeechSynthesisError) {
            when (error) {
                is SpeechSynthesisError.SignedOut -> {
                    synchronized(lock) { accountWarning = AppWarning.SignedOut }
                    warnings += AppWarning.SignedOut
                }
                is SpeechSynthesisError.NoSubscription -> {
                    synchronized(lock) { accountWarning = AppWarning.NoSubscription }
                    warnings += AppWarning.NoSubscription
                }
                is SpeechSynthesisError.TrialOver -> {
                    synchronized(lock) { accountWarning = AppWarning.TrialOver }
                    warnings += AppWarning.TrialOver
                }
                is SpeechSynthesisError.ServiceUnavailable -> {
                    warnings += AppWarning.ServiceUnavailable
                    // Counts as a breaker failure timed from now, just as a failed request would.
                    recordFailure(monotonicSeconds(), failureFor(error))
                }
                is SpeechSynthesisError.Timeout,
                is SpeechSynthesisError.Transport,
                is SpeechSynthesisError.EmptyResponse -> {
                    warnings += AppWarning.ServerUnreachable
                    recordFailure(monotonicSeconds(), failureFor(error))
                }
                // Rate, quota and language refusals give no warning at preparation.
                is SpeechSynthesisError.RateLimited,
                is SpeechSynthesisError.DailyLimitReached,
                is SpeechSynthesisError.MonthlyLimitReached,
                is SpeechSynthesisError.LanguageUnavailable -> Unit
            }
        }
        return warnings
    }

    /** Gemini is this output's only engine, so there is nothing to toggle. */
    override fun setGeminiEnabled(enabled: Boolean) = Unit

    // region Public interface

    override fun speak(request: SpeechRequest): Flow<SpeechEvent> {
        // Unlimited, so trySend from emit and end never fails for lack of room.
        val channel = Channel<SpeechEvent>(Channel.UNLIMITED)
        synchronized(lock) {
            // Taken under the lock, so no two lines get the same order.
            val order = nextStartOrder++
            lines[request.id] = ActiveLine(
                events = channel,
                role = request.role,
                isOverlap = request.isOverlap,
                startOrder = order,
                gain = VoiceMix.gain(
                    role = request.role,
                    isUnderAnotherVoice = request.isOverlap && isEarlierAudible(request.id, order),
                    config = config,
                ),
            )
            // Any new line postpones the next keep-warm ping.
            lastActivity = monotonicSeconds()
        }
        // The line is registered before launch, so run always finds its entry unless stop has
        // already cleared it.
        val job = scope.launch { run(request) }
        // If run already ended the line, the lookup is null and no job is stored.
        synchronized(lock) { lines[request.id]?.job = job }
        return channel.receiveAsFlow()
    }

    // Starts synthesizing a line early. The audio is collected without a listener until run takes
    // it over or plays it from the stored samples.
    override fun prefetch(request: SpeechRequest) {
        // Built the same way as in run, so the prefetch shares the line's cache key.
        val style = SpeechStyle.combine(
            baseStyle = request.baseStyle,
            lineStyle = ActingDirector.style(request.text, request.language),
        )
        val line = Line(request, ActingDirector.transcript(request.text), style)
        val prefetch = synchronized(lock) {
            // Returns from prefetch itself, so a line already speaking or already prefetched gets
            // no second request.
            if (request.id in lines || request.id in prefetches) return
            val key = cacheKey(line)
            val order = flightCount++
            val placeholder = Prefetch(key, order, Progress(config)) { self ->
                // LAZY: the caller registers the job before it may run, so the
                // flight it starts always finds itself in the flight list.
                scope.launch(start = CoroutineStart.LAZY) { fetch(line, self) }
            }
            // The flight holds the same order as the prefetch, so a later line request with the
            // same key waits for this job.
            val flight = Flight(key, order, placeholder.job)
            prefetches[request.id] = placeholder
            runningPrefetches += placeholder
            flights += flight
            // Removes the flight and the running entry once the job ends. The map entry stays
            // until run claims it or stop clears it.
            placeholder.job.invokeOnCompletion {
                synchronized(lock) {
                    flights.remove(flight)
                    runningPrefetches -= placeholder
                }
            }
            placeholder
        }
        // Started outside the lock, after the flight is registered.
        prefetch.job.start()
    }

    // Ends every line at once. Lines are removed under the lock first, so coroutines still running
    // see isCurrent false. Channels are closed without a Finished or Failed event.
    override fun stop() {
        val (activeLines, runningFetches) = synchronized(lock) {
            val lines = lines.values.toList()
            this.lines.clear()
            val fetches = runningPrefetches.toList()
            prefetches.clear()
            lines to fetches
        }
        // Cancelling a prefetch stops its synthesis call.
        runningFetches.forEach { it.job.cancel() }
        activeLines.forEach {
            it.job?.cancel()
            it.events.close()
        }
        sink.stop()
    }

    override fun setVolume(volume: Double) = sink.setVolume(volume)

    override fun setRateMultiplier(rate: Double) = sink.setRate(rate)

    // Stores the tempo for a live line even before its sink line begins; applyStoredTempo
    // re-applies it on begin. The sink is told now only when the id is a live line.
    override fun setTempo(lineId: String, tempo: Double?, rampSeconds: Double) {
        val known = synchronized(lock) {
            lines[lineId]?.also { it.tempo = tempo } != null
        }
        if (known) sink.setTempo(lineId, tempo, rampSeconds)
    }

    // Holds at most one warning: the account block recorded by prepare or by a failed request.
    override fun runtimeWarnings(): Set<AppWarning> = synchronized(lock) { setOfNotNull(accountWarning) }

    // The timer is detached under the lock and cancelled outside it, then every line stops.
    override fun shutDown() {
        val timer = synchronized(lock) {
            val existing = keepWarmJob
            keepWarmJob = null
            existing
        }
        timer?.cancel()
        stop()
    }

    // endregion

    // region A line's own request — fresh, joined to a prefetch, or served from cache.

    private suspend fun run(request: SpeechRequest) {
        // Runs in the job launched by speak. Each path either ends the line through complete, fail
        // or abandon, or returns because the line was already stopped.
        val id = request.id
        try {
            // Called for every line, so a sink stopped by stop starts again before the next line
            // plays.
            sink.start()
        } catch (error: AudioSinkException) {
            abandon(id, SpeechFailure.Unavailable("The sound output could not start"))
            return
        }
        // Claims the prefetch, so no later line can take it over.
        val prefetch = synchronized(lock) { prefetches.remove(id) }
        // A prefetch whose request failed lets this line skip the breaker.
        var skipBreaker = false
        if (prefetch != null) {
            // A completed prefetch is handled below instead: its samples are played, or its
            // failure decides the breaker skip.
            if (!prefetch.job.isCompleted && takeOver(prefetch, request)) {
                return
            }
            // A completed prefetch with samples, from the network or from the cache, plays without
            // a new request.
            prefetch.samples?.let {
                playCached(it, request, prefetch)
                return
            }
            // Only a prefetch whose request was sent and then failed, other than a rate or quota
            // refusal, sets this. A prefetch skipped before sending leaves it false.
            if (prefetch.hasFailedRequest) skipBreaker = true
        }

        val style = SpeechStyle.combine(
            baseStyle = request.baseStyle,
            lineStyle = ActingDirector.style(request.text, request.language),
        )
        val line = Line(request, ActingDirector.transcript(request.text), style)
        // Identical to the prefetch's key for the same request, since both use the same
        // transcript, style and cacheKey.
        val key = cacheKey(line)
        // Registered so later requests with the same cache key wait for this one.
        val flight = synchronized(lock) {
            // The job is this coroutine's own, so later flights with the same key join this run
            // until it returns.
            val flight = Flight(key, flightCount++, coroutineContext.job)
            flights += flight
            flight
        }
        try {
            requestOwn(line, flight, skipBreaker)
        } finally {
            // In finally, so a cancelled or failed run never leaves later same-key flights waiting
            // on it.
            synchronized(lock) { flights.remove(flight) }
        }
    }

    /**
     * Takes over a running prefetch for this line: the audio already collected
     * plays at once, and the rest streams as it arrives.
     *
     * Returns false when the prefetch left nothing to play and no audio started,
     * so the line sends its own request instead.
     */
    private suspend fun takeOver(prefetch: Prefetch, request: SpeechRequest): Boolean {
        // Sets the prefetch's listener to this line, so chunks that arrive after the snapshot go
        // to the sink through receive.
        val id = request.id
        val progress = prefetch.progress
        // A null gain means the line was stopped; true tells run there is nothing left to do.
        val gain = startGain(id) ?: return true
        sink.begin(
            utteranceId = id,
            pitchSemitones = request.voice.pitchSemitones,
            rate = request.voice.rate,
            gain = gain,
        )
        // Re-applies a tempo set while the line was waiting.
        applyStoredTempo(id)
        // Attach and play the chunks already collected under one lock, so no chunk
        // can slip between the snapshot and the attachment.
        val seed = synchronized(progress) {
            progress.listenerId = id
            progress.joinedAt = monotonicSeconds()
            // Kept only for the trace in startedEvent.
            progress.samplesReadyAtJoin = progress.collectedCount
            // Plays all collected samples as one chunk through the trimmer. pass returns the
            // Started event only if audio got past the trimmer.
            if (progress.collectedCount == 0) null else pass(
                AudioChunk(progress.collectedSamples(), PcmFrameReader.SAMPLE_RATE),
                progress, id,
            )
        }
        if (seed != null) {
            becomeAudible(id)
            // Emitted outside the progress lock; becomeAudible first, so overlapping lines are
            // re-levelled before Started.
            emit(seed, id)
        }
        // Chunks that arrive while waiting stream through receive, which now sees this listener.
        prefetch.job.join()
        if (!isCurrent(id)) return true // stopped mid-take-over
        return when {
            // The whole stream already passed through this progress, so only the trimmer's held
            // tail and the end events remain.
            prefetch.isFromNetwork -> {
                flushTrimmer(progress)
                val sampleCount = synchronized(progress) { progress.collectedCount }
                // Counts every collected sample, including those already played from the snapshot,
                // minus the removed silence.
                emit(SpeechEvent.Received(audioSeconds(sampleCount, progress.trimmer.removedMilliseconds)), id)
                sink.finish(id) { complete(id) }
                true
            }
            // The prefetch found the line in the cache and collected nothing, so playCached
            // reports it as a cache hit.
            prefetch.samples != null -> {
                playCached(prefetch.samples!!, request, prefetch)
                true
            }
            // Audio already started: finish what was heard, then report the failure.
            prefetch.failure != null && synchronized(progress) { progress.hasStarted } -> {
                sink.finish(id) { fail(id, prefetch.failure!!) }
                true
            }
            else -> false
        }
    }

    // Serves the line from the cache when an earlier same-key flight stored it; otherwise it sends
    // at most two requests.
    private suspend fun requestOwn(line: Line, flight: Flight, skipBreaker: Boolean) {
        val request = line.request
        val id = request.id
        // Earlier flights with the same cache key finish first; their audio may
        // then be served from the cache.
        awaitEarlier(flight.key, flight.order)
        cache.load(flight.key)?.let {
            playCached(it, request)
            return
        }
        // Waiting for earlier flights can take long, and stop may have run meanwhile.
        if (!isCurrent(id)) return // stopped while waiting to send
        var outcome = attempt(line, skipBreaker = skipBreaker)
        // One retry, only for a transient failure before any audio arrived; the
        // retry bypasses the breaker.
        if (outcome is Attempt.Refused && outcome.canRetry && isCurrent(id)) {
            trace("Retrying the line once: ${outcome.failure}")
            outcome = attempt(line, skipBreaker = true)
        }
        // A Handled outcome has already ended the line or found it stopped.
        if (outcome is Attempt.Refused) abandon(id, outcome.failure)
    }

    /** Waits for every earlier flight with the same cache key. */
    private suspend fun awaitEarlier(key: SpeechCacheKey, order: Long) {
        // Snapshot under the lock and join outside it, so finishing jobs can take the lock to
        // remove themselves. Only lower orders are joined, so two flights never wait on each
        // other.
        val earlier = synchronized(lock) { flights.filter { it.key == key && it.order < order } }
        for (flight in earlier) flight.job.join()
    }

    // Runs in the prefetch's lazy job. With no listener set, receive only collects chunks into
    // progress until a line takes over.
    private suspend fun fetch(line: Line, prefetch: Prefetch) {
        val request = line.request
        // An earlier flight with the same key may fill the cache, so check it afterwards.
        awaitEarlier(prefetch.key, prefetch.order)
        cache.load(prefetch.key)?.let {
            prefetch.samples = it
            trace("Prefetch skipped: the line is in the cache already")
            return
        }
        // A prefetch never skips the breaker, so a paused service gets no prefetch traffic.
        refusalBeforeRequest(line, skipBreaker = false)?.let {
            trace("Prefetch skipped: $it")
            return
        }
        val progress = prefetch.progress
        val requestStartedAt = monotonicSeconds()
        synchronized(progress) {
            progress.requestStart = requestStartedAt
            // Makes a joining line's Started event report isPrefetched.
            progress.isPrefetch = true
        }
        trace("Prefetch sent: voice ${request.voice.voiceId}, ${request.text.length} characters")
        try {
            synthesizer.synthesize(
                SynthesisRequest(
                    text = line.transcript,
                    voiceId = request.voice.voiceId,
                    speakingRate = 1.0,
                    style = line.style,
                    language = request.language,
                ),
            ) { chunk -> receive(chunk, progress) }
        } catch (error: SpeechSynthesisError) {
            // Records account blocks and breaker failures just as a line's own request would.
            recordRequestError(error, requestStartedAt)
            // Rate and quota refusals do not let the line skip the breaker.
            prefetch.hasFailedRequest = when (error) {
                is SpeechSynthesisError.RateLimited,
                is SpeechSynthesisError.DailyLimitReached,
                is SpeechSynthesisError.MonthlyLimitReached -> false
                else -> true
            }
            // Read by takeOver when the line already played part of this audio.
            prefetch.failure = failureFor(error)
            trace("Prefetch failed: ${failureFor(error)}")
            return
        }
        // Throws if stop cancelled this prefetch, so a cancelled prefetch neither resets the
        // breaker nor stores audio.
        coroutineContext.ensureActive()
        synchronized(lock) {
            breaker.recordSuccess()
            breakerFailure = null
            lastActivity = monotonicSeconds()
        }
        val samples = synchronized(progress) { progress.collectedSamples() }
        cache.store(samples, prefetch.key)
        val firstChunkAt = synchronized(progress) { progress.firstChunkAt }
        // Delay to the first chunk. Example: a request started at 10.00 s with its first chunk at
        // 10.35 s gives 350 ms. With no chunk, the value is 0.
        prefetch.firstAudioMilliseconds = max(0.0, ((firstChunkAt ?: requestStartedAt) - requestStartedAt) * MILLISECONDS_PER_SECOND)
        // Set before samples, so takeOver and run treat the stored audio as a network fetch, not a
        // cache hit.
        prefetch.isFromNetwork = true
        prefetch.samples = samples
        trace("Prefetch stored: ${samples.size} samples, first audio after ${Math.round(prefetch.firstAudioMilliseconds)} ms")
    }

    // speakingRate is always 1.0 here and in every SynthesisRequest; the voice's rate and pitch go
    // to sink.begin instead. Lines that differ only in rate or pitch therefore share one cached
    // audio. The voice part of the key comes from CloudVoiceCatalog.chirpVoiceId, not the raw id.
    private fun cacheKey(line: Line) = SpeechCacheKey(
        text = line.transcript,
        voiceId = CloudVoiceCatalog.chirpVoiceId(line.request.voice.voiceId),
        speakingRate = 1.0,
        engine = SpeechEngine.Gemini,
        modelId = config.geminiModelId,
        style = line.style,
        language = line.request.language,
    )

    // Handled means the line's end is already dealt with or the line was stopped. Refused carries
    // the failure for requestOwn to retry or abandon.
    private sealed interface Attempt {
        data object Handled : Attempt
        data class Refused(val failure: SpeechFailure, val canRetry: Boolean = false) : Attempt
    }

    // endregion

    // region The Gemini request

    private suspend fun attempt(line: Line, skipBreaker: Boolean = false): Attempt {
        // A refused line gets no sink.begin.
        refusalBeforeRequest(line, skipBreaker)?.let { return Attempt.Refused(it) }
        return synthesize(line)
    }

    /** Why a request must not be sent, or null when it may be. */
    private fun refusalBeforeRequest(line: Line, skipBreaker: Boolean): SpeechFailure? {
        // An account block outranks everything else, and it lasts until prepare clears it.
        when (synchronized(lock) { accountWarning }) {
            AppWarning.SignedOut -> return SpeechFailure.SignedOut
            AppWarning.NoSubscription -> return SpeechFailure.NoSubscription
            AppWarning.TrialOver -> return SpeechFailure.TrialOver
            else -> Unit
        }
        if (line.transcript.isBlank()) {
            return SpeechFailure.Unavailable("nothing to say with the Gemini voice")
        }
        if (!skipBreaker) {
            // Read under the lock, so a concurrent recordFailure or recordSuccess is not seen
            // half-done.
            val blocked = synchronized(lock) { !breaker.allows(monotonicSeconds()) }
            if (blocked) {
                // Falls back to a generic message when the breaker blocks without a recorded
                // failure.
                return synchronized(lock) { breakerFailure } ?: SpeechFailure.GeminiFailed("paused after a failed request")
            }
        }
        return null
    }

    // Streams the line's own request straight to the sink. A fresh Progress with the listener
    // already set lets receive pass every chunk on at once.
    private suspend fun synthesize(line: Line): Attempt {
        val request = line.request
        val id = request.id
        // A null gain means the line was stopped before sending; no request is made.
        val gain = startGain(id) ?: return Attempt.Handled
        sink.begin(
            utteranceId = id,
            pitchSemitones = request.voice.pitchSemitones,
            rate = request.voice.rate,
            gain = gain,
        )
        applyStoredTempo(id)
        val requestStartedAt = monotonicSeconds()
        val progress = Progress(config)
        progress.listenerId = id
        progress.requestStart = requestStartedAt
        trace("Request sent: voice ${request.voice.voiceId}, ${request.text.length} characters")
        val receipt: SynthesisReceipt
        try {
            receipt = synthesizer.synthesize(
                SynthesisRequest(
                    text = line.transcript,
                    voiceId = request.voice.voiceId,
                    speakingRate = 1.0,
                    style = line.style,
                    language = request.language,
                ),
            ) { chunk -> receive(chunk, progress) }
        } catch (error: SpeechSynthesisError) {
            // The progress tells synthesisFailed whether audio already arrived or played.
            return synthesisFailed(failureFor(error), error, line, progress, requestStartedAt)
        }
        synchronized(lock) {
            breaker.recordSuccess()
            breakerFailure = null
            lastActivity = monotonicSeconds()
        }
        // Stored before playback, so the collected audio is never requested twice.
        val samples = synchronized(progress) { progress.collectedSamples() }
        // Stored under the same key as the line's flight, so waiting same-key flights find it in
        // the cache.
        cache.store(samples, cacheKey(line))
        // A line stopped in the meantime keeps its cached audio but does not play.
        if (!isCurrent(id)) return Attempt.Handled
        // Releases audio the trimmer still holds. Without it, a line whose audio stayed under the
        // silence threshold would never start.
        flushTrimmer(progress)
        // Uses the sample count from the synthesizer's receipt rather than the collected count.
        emit(SpeechEvent.Received(audioSeconds(receipt.sampleCount, progress.trimmer.removedMilliseconds)), id)
        sink.finish(id) { complete(id) }
        return Attempt.Handled
    }

    private fun synthesisFailed(
        failure: SpeechFailure,
        error: SpeechSynthesisError,
        line: Line,
        progress: Progress,
        requestStartedAt: Double,
    ): Attempt {
        // Three cases follow. With no chunk, the caller decides on a retry. With audio playing for
        // a current line, the heard part finishes first. Otherwise, such as chunks still held by
        // the trimmer or a stopped line, the sink's audio is dropped.
        val id = line.request.id
        recordRequestError(error, requestStartedAt)
        val (receivedAnything, playing) = synchronized(progress) {
            (progress.firstChunkAt != null) to progress.hasStarted
        }
        // No audio yet: the caller may retry a transient failure.
        if (!receivedAnything) return Attempt.Refused(failure, canRetry = isWorthRetry(error))
        // The failure is reported in the sink's finish callback, after the queued audio plays out.
        if (playing && isCurrent(id)) sink.finish(id) { fail(id, failure) }
        else abandon(id, failure)
        return Attempt.Handled
    }

    // Account errors set the block that refusalBeforeRequest checks. Connection and service errors
    // feed the breaker. Rate, quota and language refusals change neither.
    private fun recordRequestError(error: SpeechSynthesisError, requestStartedAt: Double) {
        when (error) {
            is SpeechSynthesisError.SignedOut -> synchronized(lock) { accountWarning = AppWarning.SignedOut }
            is SpeechSynthesisError.NoSubscription -> synchronized(lock) { accountWarning = AppWarning.NoSubscription }
            is SpeechSynthesisError.TrialOver -> synchronized(lock) { accountWarning = AppWarning.TrialOver }
            is SpeechSynthesisError.Transport,
            is SpeechSynthesisError.Timeout,
            is SpeechSynthesisError.EmptyResponse,
            is SpeechSynthesisError.ServiceUnavailable -> recordFailure(requestStartedAt, failureFor(error))
            is SpeechSynthesisError.RateLimited,
            is SpeechSynthesisError.DailyLimitReached,
            is SpeechSynthesisError.MonthlyLimitReached,
            is SpeechSynthesisError.LanguageUnavailable -> Unit
        }
    }

    /** Only connection trouble and an empty reply are worth one retry. */
    private fun isWorthRetry(error: SpeechSynthesisError) =
        error is SpeechSynthesisError.Transport ||
            error is SpeechSynthesisError.Timeout ||
            error is SpeechSynthesisError.EmptyResponse

    // Each synthesis error maps to exactly one failure. Timeout and empty response share
    // GeminiFailed with different messages.
    private fun failureFor(error: SpeechSynthesisError): SpeechFailure = when (error) {
        is SpeechSynthesisError.SignedOut -> SpeechFailure.SignedOut
        is SpeechSynthesisError.NoSubscription -> SpeechFailure.NoSubscription
        is SpeechSynthesisError.TrialOver -> SpeechFailure.TrialOver
        is SpeechSynthesisError.DailyLimitReached -> SpeechFailure.DailyLimitReached
        is SpeechSynthesisError.MonthlyLimitReached -> SpeechFailure.MonthlyLimitReached
        is SpeechSynthesisError.ServiceUnavailable -> SpeechFailure.ServiceUnavailable
        is SpeechSynthesisError.RateLimited -> SpeechFailure.RateLimited
        is SpeechSynthesisError.LanguageUnavailable -> SpeechFailure.LanguageUnavailable
        is SpeechSynthesisError.EmptyResponse -> SpeechFailure.GeminiFailed("The server sent no audio")
        is SpeechSynthesisError.Timeout -> SpeechFailure.GeminiFailed("no audio within the time limit")
        is SpeechSynthesisError.Transport -> SpeechFailure.ServerUnreachable
    }

    // endregion

    // region Receive, trim, play

    private fun receive(chunk: AudioChunk, progress: Progress) {
        // Called by the synthesizer for each chunk, from a line's own request or a prefetch.
        val now = monotonicSeconds()
        val released = synchronized(progress) {
            // Every chunk is kept, even after a listener attaches, so a completed stream can be
            // cached in full.
            progress.append(chunk.samples)
            if (progress.firstChunkAt == null) {
                progress.firstChunkAt = now
                trace(
                    "First audio: ${chunk.samples.size} samples at ${chunk.sampleRate} Hz, " +
                        "after ${Math.round((now - progress.requestStart) * MILLISECONDS_PER_SECOND)} ms, " +
                        "peak ${peak(chunk.samples)}",
                )
            }
            // No listener yet: the chunk stays collected for a line that takes over.
            val id = progress.listenerId ?: return
            if (!isCurrent(id)) return
            // Runs under the progress lock, so it cannot interleave with takeOver's snapshot of
            // the same progress.
            pass(chunk, progress, id)
        }
        // Read after the lock; it is non-null whenever released is non-null, since pass ran with
        // that id.
        val listenerId = progress.listenerId
        if (listenerId == null || released == null) return
        becomeAudible(listenerId)
        emit(released, listenerId)
    }

    /**
     * Trims the leading silence, hands the rest to the sink, and returns the
     * Started event the first time audio is released.
     */
    private fun pass(chunk: AudioChunk, progress: Progress, id: String): SpeechEvent? {
        // While the trimmer returns null, nothing reaches the sink and no Started event is due.
        val trimmed = progress.trimmer.process(chunk) ?: return null
        trace(
            "Audio released to the sink: ${trimmed.samples.size} samples, " +
                "${Math.round(progress.trimmer.removedMilliseconds)} ms of silence removed, " +
                "peak ${peak(trimmed.samples)}",
        )
        sink.enqueue(trimmed, id)
        // hasStarted makes Started a once-per-stream event, whichever of receive, takeOver or
        // flushTrimmer releases audio first.
        if (progress.hasStarted) return null
        progress.hasStarted = true
        return startedEvent(progress)
    }

    private fun flushTrimmer(progress: Progress) {
        // A prefetch with no listener has no sink line to flush into.
        val id = progress.listenerId ?: return
        val released = synchronized(progress) {
            // Returns from flushTrimmer itself when the trimmer holds nothing.
            val tail = progress.trimmer.finish() ?: return
            sink.enqueue(tail, id)
            // Audio already started: the tail is queued with no new event.
            if (progress.hasStarted) return
            progress.hasStarted = true
            startedEvent(progress)
        }
        becomeAudible(id)
        emit(released, id)
    }

    private fun peak(samples: FloatArray): Float {
        var peak = 0f
        for (sample in samples) peak = max(peak, abs(sample))
        // Rounds to two decimals for the trace. Example: 0.4567 gives 45.67, rounded to 46, then
        // 0.46.
        return Math.round(peak * PEAK_PRECISION) / PEAK_PRECISION // two decimals
    }

    // Caller holds the progress lock. Example: requestStart 5.00 s and first chunk at 5.42 s give
    // synthesisMilliseconds 420; with no chunk it is 0.
    private fun startedEvent(progress: Progress): SpeechEvent {
        val requestStart = progress.requestStart
        val audioStart = progress.firstChunkAt ?: requestStart
        progress.joinedAt?.let { joined ->
            trace(
                "Joined prefetch: first audio after " +
                    "${Math.round((monotonicSeconds() - joined) * MILLISECONDS_PER_SECOND)} ms" +
                    ", ${progress.samplesReadyAtJoin} samples were ready",
            )
        }
        return SpeechEvent.Started(
            synthesisMilliseconds = max(0.0, (audioStart - requestStart) * MILLISECONDS_PER_SECOND),
            leadingSilenceMilliseconds = progress.trimmer.removedMilliseconds,
            engine = SpeechEngine.Gemini,
            fromCache = false,
            isPrefetched = progress.isPrefetch,
        )
    }

    // Plays a whole stored line in one chunk. fetched is the claimed prefetch, if any; it changes
    // only the Started event's fields.
    private fun playCached(samples: FloatArray, request: SpeechRequest, fetched: Prefetch? = null) {
        val id = request.id
        val trimmer = LeadingSilenceTrimmer(config)
        // Short audio may stay held by the trimmer; finish releases it. Null from both means
        // nothing is left to play.
        val trimmed = trimmer.process(AudioChunk(samples, PcmFrameReader.SAMPLE_RATE)) ?: trimmer.finish()
        if (trimmed == null) {
            abandon(id, SpeechFailure.Unavailable("the cached line is empty"))
            return
        }
        // The empty-audio check comes first, so a stopped line with empty audio is still
        // abandoned; with nonempty audio it just returns.
        val gain = startGain(id) ?: return
        sink.begin(
            utteranceId = id,
            pitchSemitones = request.voice.pitchSemitones,
            rate = request.voice.rate,
            gain = gain,
        )
        applyStoredTempo(id)
        trace("Cached line played: ${trimmed.samples.size} samples, peak ${peak(trimmed.samples)}")
        sink.enqueue(trimmed, id)
        becomeAudible(id)
        // Audio a prefetch fetched from the network reports that request's first-audio
        // time; anything else is a cache hit.
        val paidAPrefetch = fetched?.isFromNetwork == true
        emit(
            SpeechEvent.Started(
                synthesisMilliseconds = if (paidAPrefetch) fetched?.firstAudioMilliseconds ?: 0.0 else 0.0,
                leadingSilenceMilliseconds = trimmer.removedMilliseconds,
                engine = SpeechEngine.Gemini,
                fromCache = !paidAPrefetch,
                isPrefetched = paidAPrefetch,
            ),
            id,
        )
        // Counts the full stored sample count minus the trimmed silence.
        emit(SpeechEvent.Received(audioSeconds(samples.size, trimmer.removedMilliseconds)), id)
        sink.finish(id) { complete(id) }
    }

    /** Seconds of audio left after the removed leading silence, at 24 kHz. */
    private fun audioSeconds(sampleCount: Int, removedMilliseconds: Double): Double =
        sampleCount.toDouble() / PcmFrameReader.SAMPLE_RATE - removedMilliseconds / MILLISECONDS_PER_SECOND

    // endregion

    // region Live tempo

    private fun applyStoredTempo(id: String) {
        // No stored tempo means the sink keeps its default.
        val tempo = synchronized(lock) { lines[id]?.tempo } ?: return
        sink.setTempo(id, tempo, 0.0)
    }

    // endregion

    // region Finishing a line

    private fun isCurrent(id: String) = synchronized(lock) { id in lines }

    // A stopped line has no entry, so its events are dropped. trySend cannot fail for room, since
    // the channel is unlimited.
    private fun emit(event: SpeechEvent, id: String) {
        synchronized(lock) { lines[id]?.events?.trySend(event) }
    }

    private fun complete(id: String) = end(id, SpeechEvent.Finished)

    private fun fail(id: String, failure: SpeechFailure) = end(id, SpeechEvent.Failed(failure))

    /** Cancels the line's audio in the sink and ends the line with the failure. */
    private fun abandon(id: String, failure: SpeechFailure) {
        trace("Line abandoned: $failure")
        sink.cancel(id)
        fail(id, failure)
    }

    // Only the first end for an id sends an event, so a line gets exactly one Finished or Failed.
    // Removing the line can raise the gain of lines that were under it; those changes go to the
    // sink after the lock is released.
    private fun end(id: String, event: SpeechEvent) {
        val changes = synchronized(lock) {
            val line = lines.remove(id) ?: return
            line.events.trySend(event)
            line.events.close()
            regain()
        }
        apply(changes)
    }

    // endregion

    // region Overlap volume

    private fun startGain(id: String): Double? = synchronized(lock) {
        val line = lines[id] ?: return null
        levelOf(id, line).also { line.gain = it }
    }

    // Only the first audio makes a line count for overlap. Later overlap lines drop in gain from
    // here on.
    private fun becomeAudible(id: String) {
        val changes = synchronized(lock) {
            val line = lines[id] ?: return
            line.isAudible = true
            regain()
        }
        apply(changes)
    }

    // Reads lines without locking, so callers must hold the lock; speak, startGain and regain do.
    private fun isEarlierAudible(id: String, startOrder: Long): Boolean = lines.any { (otherId, line) ->
        otherId != id && line.isAudible && line.startOrder < startOrder
    }

    // Example: line A (order 0) is audible and line B (order 1) is an overlap, so B is under
    // another voice. Once A ends, regain finds B no longer under one and sends B's new gain.
    private fun levelOf(id: String, line: ActiveLine) = VoiceMix.gain(
        role = line.role,
        isUnderAnotherVoice = line.isOverlap && isEarlierAudible(id, line.startOrder),
        config = config,
    )

    // Caller holds the lock. Only lines whose gain changed are returned, so apply makes no
    // redundant sink calls.
    private fun regain(): List<GainChange> = buildList {
        for ((id, line) in lines) {
            val level = levelOf(id, line)
            if (level == line.gain) continue
            line.gain = level
            add(GainChange(id, level))
        }
    }

    private fun apply(changes: List<GainChange>) {
        changes.forEach { sink.setGain(it.id, it.gain) }
    }

    // endregion

    // region The breaker and the keep-warm ping

    private fun recordFailure(requestStartedAt: Double, failure: SpeechFailure) {
        // The breaker receives both the current time and the request's start time.
        synchronized(lock) {
            breaker.recordFailure(now = monotonicSeconds(), requestStartedAt = requestStartedAt)
            breakerFailure = failure
        }
    }

    /**
     * Pings the synthesizer whenever nothing has happened for the configured
     * interval. A failed ping is only logged; it never touches the breaker.
     */
    private fun startKeepWarm() {
        // Example: with a 60 s interval and last activity 45 s ago, the loop sleeps 15 s, then
        // recomputes, since activity may have moved meanwhile.
        val intervalSeconds = config.keepWarmIntervalSeconds
        val job = scope.launch {
            while (isActive) {
                val now = monotonicSeconds()
                val idle = now - synchronized(lock) { lastActivity }
                val remaining = intervalSeconds - idle
                if (remaining > 0) {
                    sleep(remaining)
                    continue
                }
                try {
                    synthesizer.prepare()
                } catch (error: SpeechSynthesisError) {
                    log("A keep-warm call failed: ${error::class.java.simpleName}")
                }
                // Updated after a failed ping too, so the next ping waits a full interval.
                synchronized(lock) { lastActivity = monotonicSeconds() }
            }
        }
        // The new job is installed before the old one is cancelled, so repeated prepare calls
        // leave one timer running.
        val previous = synchronized(lock) {
            val existing = keepWarmJob
            keepWarmJob = job
            existing
        }
        previous?.cancel()
    }

    // endregion

    private class ActiveLine(
        val events: Channel<SpeechEvent>,
        val role: SpeakerRole,
        val isOverlap: Boolean,
        val startOrder: Long,
        var gain: Double,
    ) {
        /**
         * The run job, set just after launch, so stop can cancel it.
         */
        var job: Job? = null
        /**
         * Becomes true when the line's first audio reaches the sink, and never goes back.
         */
        var isAudible = false
        /** The line's live tempo, re-applied whenever its sink line begins. */
        var tempo: Double? = null
    }

    // A gain to apply to the sink after the lock is released.
    private class GainChange(val id: String, val gain: Double)

    // One running request. Later requests with an equal key and a greater order join the job
    // before sending.
    private class Flight(val key: SpeechCacheKey, val order: Long, val job: Job)

    /** Bookkeeping for one prefetch request and what it produced. */
    internal class Prefetch(
        val key: SpeechCacheKey,
        val order: Long,
        val progress: Progress,
        launcher: (Prefetch) -> Job,
    ) {
        /**
         * The launcher gets this object before the vars below are set. The prefetch job is created
         * lazily and started only after construction, so fetch never sees them unset.
         */
        val job: Job = launcher(this)
        var isFromNetwork = false
        /**
         * Set when the prefetch ends with audio, from the cache or from its own request.
         */
        var samples: FloatArray? = null
        var firstAudioMilliseconds = 0.0
        /** The failure a line that took over reports once its started audio finishes. */
        var failure: SpeechFailure? = null
        /** Lets the line that follows skip the breaker. */
        var hasFailedRequest = false
    }

    /** What collection and playback share while one request streams. */
    internal class Progress(config: EngineConfig) {
        /**
         * Shared by the request callback and a line taking over; every access from those paths
         * holds this object's monitor.
         */
        val trimmer = LeadingSilenceTrimmer(config)
        /**
         * In monotonic seconds, as are firstChunkAt and joinedAt.
         */
        var requestStart = 0.0
        var firstChunkAt: Double? = null
        var joinedAt: Double? = null
        var samplesReadyAtJoin = 0
        var hasStarted = false
        var isPrefetch = false
        /** Everything received so far; a line that takes over plays it first. */
        var collected = FloatArray(0)
        /**
         * Valid samples in collected; the array beyond this index is spare capacity.
         */
        var collectedCount = 0
        /** The line that hears this stream, or null until a line takes over the prefetch. */
        var listenerId: String? = null

        /**
         * Capacity at least doubles, so appends take amortized constant time. Example: capacity
         * 960 holding 960 samples, plus 100 more, grows to max(1920, 1060) = 1920.
         */
        fun append(samples: FloatArray) {
            if (collectedCount + samples.size > collected.size) {
                collected = collected.copyOf(
                    maxOf(collected.size * 2, collectedCount + samples.size),
                )
            }
            samples.copyInto(collected, collectedCount)
            collectedCount += samples.size
        }

        /**
         * Returns a copy trimmed to the valid samples, so later appends never change a cached or
         * played array.
         */
        fun collectedSamples(): FloatArray = collected.copyOf(collectedCount)
    }

    /** A request with its transcript and style — the values both the cache key and
     *  the service receive. */
    internal class Line(
        val request: SpeechRequest,
        val transcript: String,
        val style: String?,
    )

    // Unit conversions, and the scale behind peak's two-decimal rounding.
    private companion object {
        const val MILLISECONDS_PER_SECOND = 1_000.0
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val PEAK_PRECISION = 100f
    }
}
