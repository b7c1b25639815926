package dev.telsalio.session

import dev.telsalio.core.Announcement
import dev.telsalio.core.AnnouncementPlayer
import dev.telsalio.core.AppWarning
import dev.telsalio.core.CharacterEdit
import dev.telsalio.core.CurrentLine
import dev.telsalio.core.DubEngine
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.GameCharacter
import dev.telsalio.core.GameProfile
import dev.telsalio.core.ImageToViewMapper
import dev.telsalio.core.LogEntry
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.ProblemAnnouncer
import dev.telsalio.core.ReadingHint
import dev.telsalio.core.SpeechFailure
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.ViewRect
import dev.telsalio.core.VoiceLanguage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Runs dubbing sessions and publishes their state.
 *
 * It follows the chosen profile, region and zoom, the settings and the stored
 * voice profiles, starts and stops sessions, and plays problem announcements
 * once no line is being read.
 *
 * @param newId issues identifiers handed to the engine.
 * @param ioDispatcher where saves and the start of a run happen.
 * @param log writes a diagnostics line.
 * @param decisionLog receives every speech decision.
 * @param trace passed to the session; may be null.
 * @param config the engine parameters the profile's recognition settings are applied to.
 * @param perf passed to the session; may be null.
 */
class DefaultDubController(
    private val frameSource: FrameSource,
    private val recognizers: RecognizerProvider,
    private val profileStore: ProfileStore,
    private val settings: SettingsRepository,
    private val output: SpeechOutput,
    private val focus: AudioFocus,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val newId: () -> String,
    private val announcements: AnnouncementPlayer,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
    private val decisionLog: DecisionLog = DecisionLog.none,
    private val trace: ((String) -> Unit)? = null,
    private val perf: PerfWindow? = null,
    private val monotonicSeconds: () -> Double = { System.nanoTime() / NANOS_PER_SECOND },
    private val voiceProfiles: GameVoiceProfiles = GameVoiceProfiles.none,
) : DubController, CharacterEditing {

    private val mutableState = MutableStateFlow(
        DubUiState(DubStatus.Stopped, null, emptyList(), null, false, false, emptySet()),
    )
    override val state: StateFlow<DubUiState> = mutableState

    private val lock = Any()
    private var baseStatus = DubStatus.Stopped
    private var runNotices: Set<DubNotice> = emptySet()
    private var shownLanguage = VoiceLanguage.russian
    private var isConnectionLost = false
    private val announcer = ProblemAnnouncer(config)
    private var announcementRun = 0
    private var announcementWait: Job? = null
    private var finalAnnouncement: Announcement? = null
    private var isStopRequested = false
    private val activeLineCount = MutableStateFlow(0)  // Read by announcement waits

    private var runGameId: String? = null  // Game of the running session, for voice profile updates
    private var runHints: List<ReadingHint> = emptyList()  // Reading hints of the current run
    // Conflated, so the saver writes only the latest snapshot and intermediate ones may never be
    // saved.
    private val characterSaves = Channel<List<GameCharacter>>(Channel.CONFLATED)
    private val voicePaceSaves = Channel<Map<String, Double>>(Channel.CONFLATED)

    private var session: DubSession? = null
    private var hasRegion = false
    private var regionViewRect: ViewRect? = null
    private var regionDiffers = false
    private var isStarting = false

    init {
        scope.launch {
            combine(profileStore.state, frameSource.zoomRatio, frameSource.isLandscape) { profileState, zoom, landscape ->
                Triple(profileState, zoom, landscape)
            }.collect { (profileState, zoom, landscape) -> onProfileOrZoom(profileState, zoom, landscape) }
        }
        // Settings changes reach a running session; a new run reads them at start.
        scope.launch { settings.settings.collect { changed -> synchronized(lock) { session }?.update(changed) } }
        scope.launch {
            voiceProfiles.profiles.collect { all ->
                val (session, gameId) = synchronized(lock) { this@DefaultDubController.session to runGameId }
                if (session != null && gameId != null) session.useVoiceProfile(all[gameId])
            }
        }
        // Saves run one at a time; the conflated channels keep only the latest snapshot.
        scope.launch(ioDispatcher) {
            // Saves run in order on the IO dispatcher; a failure is logged and the loop goes on.
            for (saved in characterSaves) {
                val result = profileStore.saveCharacters(saved)
                if (result is SaveResult.Failed) {
                    log("The characters were not saved: ${result.message}")
                }
            }
        }
        scope.launch(ioDispatcher) {
            for (paces in voicePaceSaves) {
                val result = settings.update { it.copy(voiceSecondsPerCharacter = paces) }
                if (result is SaveResult.Failed) {
                    log("The voice speeds were not saved: ${result.message}")
                }
            }
        }
    }

    override fun isRunning(): Boolean =
        synchronized(lock) { session != null || isStarting }

    override fun start() {
        synchronized(lock) {
            if (session != null || isStarting) return
            // A start is refused without a region, during a run, or while the region needs
            // recalibration.
            if (!state.value.canStart || state.value.needsRecalibration) return
            isStarting = true
            isStopRequested = false
            isConnectionLost = false
            runNotices = emptySet()
            runHints = emptyList()
            baseStatus = DubStatus.Stopped
            publish { it.copy(currentCue = null, journal = emptyList(), lastLatencyMilliseconds = null) }
        }
        // Clears announcements left over from a previous run.
        stopAnnouncements()
        synchronized(lock) { announcer.reset() }
        scope.launch(ioDispatcher) { runStart() }
    }

    override fun stop() {
        stopAnnouncements()
        stopSession()
    }

    /** True while a run is being prepared or goes on. */
    private val isRunGoing: Boolean
        get() = synchronized(lock) { session != null || isStarting }

    /**
     * Stops an established session, or — while one is only being prepared —
     * forbids it from starting at all.
     */
    private fun stopSession() {
        val active = synchronized(lock) {
            val established = session
            // Nothing to stop yet; runStart checks this flag before it stores the session.
            if (established == null && isStarting) isStopRequested = true
            established
        }
        // Called outside the lock.
        active?.stop()
    }

    /**
     * Silences playback and voids anything queued behind it.
     *
     * The run counter moves first, under the lock, so a pending wait or playback
     * callback no longer matches the current run; then playback is silenced.
     */
    private fun stopAnnouncements() {
        val pendingWait: Job?
        synchronized(lock) {
            // Moving the counter first makes every wait and playback callback captured earlier
            // mismatch. Their later results are ignored, even if they finish after the
            // cancellation below.
            announcementRun++
            pendingWait = announcementWait
            announcementWait = null
            // A queued closing announcement is settled as dropped.
            finalAnnouncement?.let { announcer.onDropped(it) }
            finalAnnouncement = null
        }
        // Cancelled outside the lock.
        pendingWait?.cancel()
        announcements.cancel()
    }

    /**
     * Plays an announcement once no line is active; it is dropped when that takes
     * longer than the configured wait or the run has changed meanwhile.
     */
    private fun announceWhenIdle(announcement: Announcement) {
        synchronized(lock) {
            val run = announcementRun
            // Started lazily so the job is stored as announcementWait, under the lock, before it
            // can run. A stop that comes later can then always find it and cancel it.
            val wait = scope.launch(start = CoroutineStart.LAZY) {
                var played = false
                try {
                    val idle = withTimeoutOrNull(
                        (config.announcementIdleWaitSeconds * MILLISECONDS_PER_SECOND).toLong(),
                    ) { activeLineCount.first { it == 0 } }
                    // Timed out with a line still active; the finally block reports the
                    // announcement as dropped.
                    if (idle == null) return@launch
                    synchronized(lock) {
                        // The run is compared under the same lock that stopAnnouncements holds
                        // when it moves the counter. Once a stop has moved it, this wait can no
                        // longer start playback.
                        if (run != announcementRun || !isActive) return@launch
                        played = true
                        play(announcement, run)
                    }
                } finally {
                    // Runs on timeout, on cancellation and on a stale run alike. The announcer
                    // hears of the drop only while the run is still current.
                    if (!played) synchronized(lock) {
                        if (run == announcementRun) announcer.onDropped(announcement)
                    }
                }
            }
            announcementWait = wait
            wait.start()
        }
    }

    /**
     * Hands an announcement to playback; the announcer learns that it was played
     * only while the run is still the current one.
     */
    private fun play(announcement: Announcement, run: Int) {
        announcements.play(announcement) {
            synchronized(lock) {
                if (run == announcementRun) announcer.onPlayed(announcement, monotonicSeconds())
            }
        }
    }

    override fun applyEdit(characterId: String, edit: CharacterEdit) {
        // Without a session the edit is ignored.
        synchronized(lock) { session }?.apply(edit, characterId)
    }

    private suspend fun runStart() {
        // A failed clear is only logged; the run goes on.
        val cleared = profileStore.clearLanguagePreselection()
        if (cleared is SaveResult.Failed) {
            log("The language choice flag was not cleared: ${cleared.message}")
        }
        val readyState = profileStore.state.value as? ProfileState.Ready
        val profile = readyState?.profile
        val region = profile?.region
        if (profile == null || region == null) {
            // No ready profile or no region: the run ends as Stopped with no notices.
            abortStart(DubStatus.Stopped, emptySet())
            return
        }

        val gameId = profile.gameId
        if (gameId != null) {
            // The stored voice profile is loaded first; the refresh runs in the background.
            voiceProfiles.loadStored(gameId)
            scope.launch(ioDispatcher) { voiceProfiles.refresh(gameId) }
        }

        val warnings = output.prepare()
        val notices = noticesFor(warnings)
        // Sign-out is checked first, then subscription or trial, then sound. Other warnings only
        // become notices.
        when {
            AppWarning.SignedOut in warnings ->
                return abortStart(DubStatus.SignedOut, notices)
            AppWarning.NoSubscription in warnings || AppWarning.TrialOver in warnings ->
                return abortStart(DubStatus.NoSubscription, notices)
            AppWarning.SoundUnavailable in warnings ->
                return abortStart(DubStatus.Stopped, notices)
        }

        val currentSettings = settings.settings.value
        val engineConfig = profile.recognition.toEngineConfig(config)
        synchronized(lock) { shownLanguage = engineConfig.subtitleLanguage }
        val voiceProfile = gameId?.let { voiceProfiles.profiles.value[it] }
        val engine = DubEngine(
            profile = GameProfile(profile.id, profile.name, profile.characters),
            settings = currentSettings,
            nextId = newId,
            config = engineConfig,
            voiceProfile = voiceProfile,
        )
        val created = DubSession(
            frameSource, recognizers, output, engine, region, scope,
            listener = Listener(), config = engineConfig, log = log, trace = trace, perf = perf,
        )
        // True when a stop arrived while the run was being prepared; the session is then never
        // stored, so the stop wins.
        val wasStopRequested = synchronized(lock) {
            if (isStopRequested) {
                true
            } else {
                session = created
                runGameId = gameId
                false
            }
        }
        // A stop pressed while the run was being prepared wins.
        if (wasStopRequested) {
            // Releases focus and shuts down the output prepared above.
            abortStart(DubStatus.Stopped, emptySet())
            return
        }

        // A refused audio focus is only logged; the run goes on.
        val focusGranted = focus.acquire { created.stop() }
        if (!focusGranted) {
            log("Audio focus was refused; the run goes on")
        }

        // The session was already stored, so it is stopped before the start is abandoned.
        if (!created.start(currentSettings)) {
            created.stop()
            abortStart(DubStatus.NoCameraAccess, notices)
            return
        }
        synchronized(lock) {
            isStarting = false
            runNotices = notices
            baseStatus = DubStatus.Listening
            publish { it }
        }
        // A voice profile that changed while the engine was built is adopted now.
        val current = gameId?.let { voiceProfiles.profiles.value[it] }
        // Adopted only when it differs from the profile the engine was built with.
        if (current != voiceProfile) created.useVoiceProfile(current)
    }

    private fun abortStart(status: DubStatus, notices: Set<DubNotice>) {
        focus.release()
        output.shutDown()
        synchronized(lock) {
            session = null
            runGameId = null
            isStarting = false
            baseStatus = status
            runNotices = notices
            publish { it }
        }
    }

    private fun onProfileOrZoom(profileState: ProfileState, zoom: Float, inLandscape: Boolean) {
        val region = (profileState as? ProfileState.Ready)?.profile?.region
        val currentSession = synchronized(lock) { session }
        // The shown language follows the profile only while no session runs. A running session
        // keeps the language of its engine config.
        if (currentSession == null && profileState is ProfileState.Ready) {
            synchronized(lock) {
                shownLanguage = profileState.profile.recognition.subtitleLanguage
            }
        }
        if (region != null) currentSession?.updateRegion(region)
        synchronized(lock) {
            hasRegion = region != null
            // The region was calibrated in the other orientation.
            val rotated = region != null && region.wasCalibratedInLandscape != inLandscape
            regionViewRect = if (region == null || rotated) null else
                ImageToViewMapper.map(region.box, region.frameWidth, region.frameHeight)
            regionDiffers = region != null &&
                (rotated || kotlin.math.abs(zoom - region.zoomRatio) > config.zoomTolerance)
            publish { it }
        }
    }

    private fun publish(change: (DubUiState) -> DubUiState) {
        // A lost connection overrides only Listening; every other status shows as it is.
        val status = if (baseStatus == DubStatus.Listening && isConnectionLost) {
            DubStatus.NoConnection
        } else baseStatus
        // Only a region with no session and no start in progress allows starting.
        val canStart = hasRegion && session == null && !isStarting
        val needsRecalibration = hasRegion && regionDiffers
        mutableState.update { previous ->
            change(previous).copy(
                status = status,
                canStart = canStart,
                needsRecalibration = needsRecalibration,
                notices = runNotices,
                regionViewRect = regionViewRect,
                isRunGoing = isStarting || session != null,
                hints = runHints,
                language = shownLanguage,
            )
        }
    }

    private inner class Listener : DubSessionListener {
        override fun onLines(active: List<CurrentLine>, waiting: List<CurrentLine>) {
            // Written outside the lock; the announcement waits resume when this reaches 0.
            activeLineCount.value = active.size
            val cue = (active.firstOrNull() ?: waiting.firstOrNull())
                ?.let { CueView(it.speakerName, it.text, it.voice.voiceName) }
            synchronized(lock) { publish { it.copy(currentCue = cue) } }
        }

        override fun onCharacters(profile: GameProfile) {
            // Offered to the latest-only saver.
            characterSaves.trySend(profile.characters)
        }

        override fun onVoicePaces(secondsPerCharacter: Map<String, Double>) {
            // Offered to the latest-only saver.
            voicePaceSaves.trySend(secondsPerCharacter)
        }

        override fun onHints(hints: List<ReadingHint>) {
            synchronized(lock) {
                runHints = hints
                publish { it }
            }
        }

        override fun onLog(entry: LogEntry) {
            decisionLog.record(entry)
            synchronized(lock) {
                val line = JournalEntry(entry.id, entry.speakerName, entry.text, entry.decision)
                // Without a measured latency the last shown value stays.
                val latency = entry.latency?.toVoiceMilliseconds?.toInt()
                // Keeps the newest 20 entries; the 21st entry pushes out the oldest.
                publish { it.copy(journal = (it.journal + line).takeLast(JOURNAL_SIZE),
                    lastLatencyMilliseconds = latency ?: it.lastLatencyMilliseconds) }
            }
        }

        override fun onSpeechStarted(isFromCache: Boolean) {
            // A phrase from the cache says nothing about the connection.
            if (isFromCache) return
            synchronized(lock) {
                isConnectionLost = false
                announcer.onNetworkLine()
                publish { it }
            }
        }

        override fun onSpeechFailed(failure: SpeechFailure) {
            val warnings = output.runtimeWarnings()
            // The flag and the notices change together under one lock.
            val pending = synchronized(lock) {
                if (failure.isConnectionProblem) isConnectionLost = true
                runNotices = runNotices + noticesFor(warnings) + noticeFor(failure)
                publish { it }
                // The announcement the announcer asks for, or null; this is the result of the
                // synchronized block.
                announcer.onFailure(failure, monotonicSeconds())
            }
            pending?.let {
                when {
                    // Not played now; held until onEnded plays it after the other announcements
                    // are cancelled.
                    it.isFinal -> synchronized(lock) { finalAnnouncement = it }
                    // With no run going there is nobody to announce to, so it is settled as
                    // dropped at once.
                    isRunGoing -> announceWhenIdle(it)
                    else -> synchronized(lock) { announcer.onDropped(it) }
                }
            }
            // Sign-out and subscription problems end the run. The status is set before the stop so
            // that onEnded keeps it instead of falling back to Stopped.
            val stop = when {
                AppWarning.SignedOut in warnings -> DubStatus.SignedOut
                AppWarning.NoSubscription in warnings || AppWarning.TrialOver in warnings ->
                    DubStatus.NoSubscription
                else -> null
            }
            if (stop != null) {
                synchronized(lock) { baseStatus = stop }
                // The stop runs in a new coroutine, not inside this session callback.
                scope.launch { stopSession() }
                return
            }
            // The monthly quota ends the run; the stop happens asynchronously.
            if (failure == SpeechFailure.MonthlyLimitReached) {
                scope.launch { stopSession() }
            }
        }

        override fun onEnded(reason: SessionEnd) {
            focus.release()
            output.shutDown()
            synchronized(lock) {
                session = null
                runGameId = null
                isStarting = false
                isConnectionLost = false
                runHints = emptyList()
                if (reason == SessionEnd.RecognizerFailed) {
                    // The notice stays until a start clears it.
                    runNotices = runNotices + DubNotice.ReadingFailed
                }
                // RegionInvalid gives PhoneMoved even when a sign-out or subscription status was
                // set earlier.
                baseStatus = when (reason) {
                    SessionEnd.RegionInvalid -> DubStatus.PhoneMoved
                    // A sign-out or subscription status set earlier is kept.
                    else -> when (baseStatus) {
                        DubStatus.SignedOut, DubStatus.NoSubscription -> baseStatus
                        else -> DubStatus.Stopped
                    }
                }
                publish { it.copy(currentCue = null) }
            }
            // Pending announcements are dropped; only the closing one is played.
            cancelNonFinalAnnouncements()
            playFinalAnnouncement()
        }
    }

    /** Drops everything that was only to be said later, leaving the closing phrase. */
    private fun cancelNonFinalAnnouncements() {
        val pendingWait: Job?
        synchronized(lock) {
            pendingWait = announcementWait
            announcementWait = null
        }
        pendingWait?.cancel()
        announcements.cancel()
    }

    /** Speaks the closing announcement, if there is one. */
    private fun playFinalAnnouncement() {
        // The closing announcement is taken and cleared together with the run it belongs to. After
        // stop(), stopAnnouncements has already cleared it, so a user stop plays no closing
        // phrase.
        val (last, run) = synchronized(lock) {
            finalAnnouncement.also { finalAnnouncement = null } to announcementRun
        }
        if (last != null) play(last, run)
    }

    /** Whether a failure means the speech connection is lost. */
    private val SpeechFailure.isConnectionProblem: Boolean
        get() = this is SpeechFailure.Unavailable ||
            this is SpeechFailure.GeminiFailed ||
            this == SpeechFailure.ServerUnreachable

    private companion object {
        /** Milliseconds in one second. */
        const val MILLISECONDS_PER_SECOND = 1_000.0

        /** Nanoseconds in one second. */
        const val NANOS_PER_SECOND = 1_000_000_000.0

        const val JOURNAL_SIZE = 20
    }

    private fun noticesFor(warnings: Collection<AppWarning>): Set<DubNotice> =
        warnings.mapNotNullTo(mutableSetOf()) { warning ->
            when (warning) {
                // These three become statuses, not notices.
                AppWarning.NoSubscription, AppWarning.SignedOut, AppWarning.TrialOver -> null
                AppWarning.ServerUnreachable -> DubNotice.ServerUnreachable
                AppWarning.ServiceUnavailable -> DubNotice.ServiceUnavailable
                AppWarning.SoundUnavailable -> DubNotice.SoundUnavailable
            }
        }

    /** The notice a speech failure adds to the run. */
    private fun noticeFor(failure: SpeechFailure): Set<DubNotice> =
        when (failure) {
            SpeechFailure.ServerUnreachable,
            is SpeechFailure.GeminiFailed,
            is SpeechFailure.Unavailable -> setOf(DubNotice.ServerUnreachable)
            SpeechFailure.DailyLimitReached -> setOf(DubNotice.DailyLimitReached)
            SpeechFailure.MonthlyLimitReached -> setOf(DubNotice.MonthlyLimitReached)
            SpeechFailure.ServiceUnavailable -> setOf(DubNotice.ServiceUnavailable)
            SpeechFailure.LanguageUnavailable -> setOf(DubNotice.LanguageUnavailable)
            // These add no notice of their own.
            SpeechFailure.RateLimited, SpeechFailure.SignedOut,
            SpeechFailure.NoSubscription, SpeechFailure.TrialOver -> emptySet()
        }
}
