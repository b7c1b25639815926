/*
 * Turns per-frame subtitle readings into speech requests, queued dialogue lines and log entries,
 * and learns speaking tempo along the way. ingest resolves colors and drops capitals, then passes
 * the frame to CueTracker. Confirmed cues are filtered, matched to a character (a new one is
 * created if none matches) and either merged into a waiting line or enqueued in SpeechQueue.
 * fillFreeSlots then moves waiting lines into activeLines as StartSpeaking events and requests
 * prefetches. The speech layer reports back through speechStarted, speechReceived, speechFinished
 * and speechFailed, and polls takeTempoUpdates. All of these calls share profile, activeLines,
 * queue, prefetched and the pace tables.
 */
package dev.telsalio.core

import java.util.Locale

/**
 * nextId supplies ids both for queued lines and for newly created characters. profile and settings
 * are only replaced through this class's own methods.
 */
class DubEngine(
    profile: GameProfile,
    settings: AppSettings,
    private val nextId: () -> String,
    private val config: EngineConfig = EngineConfig.standard,
    private val spaceRestorer: SpaceRestorer = SpaceRestorer.standard,
    private var voiceProfile: GameVoiceProfile? = null,
) {
    /**
     * Replaced as a whole copy on every character change; each change is also reported as a
     * ProfileChanged event carrying the new value.
     */
    var profile: GameProfile = profile
        private set
    var settings: AppSettings = settings
        private set

    /**
     * The tracker, color map and queue share one config; stop resets the first two and empties the
     * queue.
     */
    private val tracker = CueTracker(config)
    private val colorMap = DialogueColorMap(config)
    private val queue = SpeechQueue(config)
    /**
     * Counts up for every LogEntry built and is not reset by stop, so log ids keep growing across
     * stops.
     */
    private var nextLogId = 1

    /**
     * Lines already handed out with StartSpeaking that have not finished or failed yet; several
     * can be present when a line starts as an overlap.
     */
    private val activeLines = mutableListOf<ActiveLine>()

    // Rolling character pace built from completed cues.
    private val dialoguePace = DialoguePace(config)

    // Measured seconds per character by voice id; voices without a measurement use the config default.
    private val voicePaces = HashMap<String, Double>()

    /**
     * Plans for waiting lines whose speech was already requested ahead, keyed by line id. An entry
     * leaves when its line starts or on stop, and these ids are protected from merging and from
     * queue drops.
     */
    private val prefetched = LinkedHashMap<String, PlannedVoice>()

    /** The latest frame after color resolution and capital dropping. */
    var lastReading: FrameReading = FrameReading(emptyList())
        private set
    /**
     * True when the tracker reported any event for the latest frame.
     */
    var didTextChange = false
        private set
    /**
     * Replaced on every ingest with the tracker's lost cues for that frame.
     */
    var lostCues: List<LostCue> = emptyList()
        private set

    /**
     * Started lines show as Speaking; lines handed out but not yet started still show as Queued.
     */
    val active: List<CurrentLine>
        get() = activeLines.map { currentLine(it.line, it.voice, if (it.hasStarted) LineState.Speaking else LineState.Queued) }

    /**
     * Uses the prefetched plan when there is one, so the voice shown matches the voice already
     * requested.
     */
    val waiting: List<CurrentLine>
        get() = queue.waiting.map { currentLine(it, (prefetched[it.id] ?: plannedVoice(it)).voice, LineState.Queued) }

    /** One row per character: the planned voice, the learned tempo, and whether the gender was
     * set by hand. */
    val characterRows: List<CharacterRow>
        get() = profile.characters.map {
            // The same plan that would be used to speak this character, so the row shows the real
            // voice and whether it came from the game profile.
            val plan = ProfileVoicePlan.character(it, voiceProfile, config)
            CharacterRow(
                id = it.id,
                name = it.name,
                gender = it.gender,
                genderSource = it.genderSource,
                voice = it.voice,
                resolved = plan.voice,
                isManual = it.isManual,
                isMain = it.isMain,
                learnedTempo = learnedTempo(it, plan.voice.voiceId),
                isVoiceFromGameProfile = plan.isFromGameProfile,
            )
        }

    /** What the narrator is actually speaking with - the game profile's pick when it has one. */
    val narratorVoice: ResolvedVoice get() = ProfileVoicePlan.narrator(voiceProfile, config).voice

    /**
     * Saved measurements are loaded before any speech arrives, so first tempos already use them.
     */
    init {
        // Seed from the saved measurements; the config default fills the rest.
        adoptVoicePaces(settings.voiceSecondsPerCharacter)
    }

    /**
     * Runs once per recognized frame. Confirmed cues are handled first, then lost, vanished and
     * removed cues are collected, and fillFreeSlots runs last, so a cue confirmed in this frame
     * can start speaking in the same call.
     */
    fun ingest(reading: FrameReading, frameIndex: Int, now: Double, ocrMilliseconds: Double? = null): List<EngineEvent> {
        val events = mutableListOf<EngineEvent>()
        // The resolved, capital-free reading is what every later step and lastReading see.
        val observed = RegionLayout.dropCapitals(colorMap.resolve(reading, now), config)
        lastReading = observed
        // The dialogue pace learns only whether any text is on screen at this moment.
        dialoguePace.observe(observed.rows.isNotEmpty(), now)

        // The predicate tells the tracker whether a speaker name matches a known character.
        val trackerEvents = tracker.observe(observed, frameIndex, now) { name ->
            NameMatcher.match(name, profile.characters, config) != null
        }
        didTextChange = trackerEvents.isNotEmpty()
        for (event in trackerEvents) when (event) {
            is TrackerEvent.FirstSeen -> Unit
            is TrackerEvent.Confirmed -> handleConfirmed(event.observation, ocrMilliseconds, events)
        }
        // Must be taken every frame, or lost cues from earlier frames would pile up inside the
        // tracker.
        lostCues = tracker.takeLost()

        // Vanished cues only mark matching active lines as caught up; removed cues do that too and
        // also feed pace learning.
        for (cue in tracker.takeVanished()) markCaughtUp(cue)
        for (cue in tracker.takeRemoved()) {
            markCaughtUp(cue)
            learnPace(cue, events)
        }

        fillFreeSlots(events, now)
        return events
    }

    /**
     * For each active line, the lag-based catch-up boost is added to the full smart tempo, or with
     * smart tempo off is used alone, giving null when there is no boost. An update is emitted only
     * when the tempo differs from the last one sent. The first value gets a zero ramp so it
     * applies at once; later changes glide over tempoRampSeconds.
     */
    fun takeTempoUpdates(now: Double): List<TempoUpdate> {
        val updates = mutableListOf<TempoUpdate>()
        for (entry in activeLines) {
            val catchUp = SpeechTempo.lagBoost(lagSeconds(entry, now), settings.smartTempoEnabled, config)
            val tempo = if (settings.smartTempoEnabled) tempo(entry, catchUp) else catchUpTempo(entry, catchUp)
            // Clears the note so the start log does not report a tempo that is no longer in
            // effect.
            if (tempo == null) entry.paceNote = null
            if (tempo != entry.sentTempo) {
                val ramp = if (entry.sentTempo == null) 0.0 else config.tempoRampSeconds
                entry.sentTempo = tempo
                updates += TempoUpdate(entry.line.id, tempo, ramp)
            }
        }
        return updates
    }

    /**
     * Speaker is null and text is empty; with no script passed, makeEntry records the Cyrillic
     * default.
     */
    fun recognitionFailed(frameIndex: Int, time: Double): List<EngineEvent> = listOf(
        EngineEvent.Log(
            makeEntry(
                decision = LogDecision.SkippedRecognizerError,
                speakerName = null, text = "",
                frameIndex = frameIndex, time = time,
            )
        )
    )

    /**
     * Ignored for an unknown id or a repeated start, so each line is logged as Spoken once.
     * Latency is reported only when the OCR time is known. For example, first seen at 10.0 and
     * started at 11.25 gives toVoiceMilliseconds 1250.
     */
    fun speechStarted(
        id: String, synthesisMilliseconds: Double, leadingSilenceMilliseconds: Double,
        engine: SpeechEngine, fromCache: Boolean, isPrefetched: Boolean, now: Double,
    ): List<EngineEvent> {
        val entry = activeLines.firstOrNull { it.line.id == id } ?: return emptyList()
        if (entry.hasStarted) return emptyList()
        entry.hasStarted = true
        val line = entry.line
        // Freezing the lag here stops lagSeconds from growing for this line while it plays.
        entry.startLagSeconds = maxOf(0.0, now - line.firstSeenTime)

        val latency = line.ocrMilliseconds?.let {
            LatencyMetrics(
                ocrMilliseconds = it,
                synthesisMilliseconds = synthesisMilliseconds,
                leadingSilenceMilliseconds = leadingSilenceMilliseconds,
                toVoiceMilliseconds = maxOf(0.0, (now - line.firstSeenTime) * MILLISECONDS_PER_SECOND),
                fromCache = fromCache,
            )
        }
        // Reads the paceNote left by the last takeTempoUpdates, so the note reflects the tempo
        // sent before the start.
        val note = startNote(entry, now, isPrefetched)
        val log = makeEntry(line, LogDecision.Spoken, voice = entry.voice, latency = latency, engine = engine, note = note)
        return listOf(EngineEvent.Log(log), EngineEvent.LinesChanged)
    }

    /** Turn a received utterance's real length into this voice's measured pace and report the
     * updated paces. */
    fun speechReceived(id: String, audioSeconds: Double): List<EngineEvent> {
        // Only lines still active can teach a pace; a line already finished or stopped is ignored.
        val entry = activeLines.firstOrNull { it.line.id == id } ?: return emptyList()
        // SpeechTempo decides whether the sample is usable and how to blend it.
        val sample = SpeechTempo.voiceSample(entry.line.text.length, audioSeconds, config)
            ?: return emptyList()
        val voiceId = entry.voice.voiceId
        // Blends the new sample with the previous measurement, or with none for an unmeasured
        // voice, then reports a copied snapshot of every voice pace.
        voicePaces[voiceId] = SpeechTempo.learnVoice(sample, voicePaces[voiceId], config)
        return listOf(EngineEvent.VoicePacesChanged(voicePaces.toMap()))
    }

    fun speechFinished(id: String, now: Double): List<EngineEvent> {
        // A finish for an unknown or already removed line is ignored and frees no slot.
        if (activeLines.none { it.line.id == id }) return emptyList()
        return finishLine(id, emptyList(), now)
    }

    fun speechFailed(id: String, now: Double, failure: SpeechFailure? = null): List<EngineEvent> {
        val entry = activeLines.firstOrNull { it.line.id == id } ?: return emptyList()
        val events = mutableListOf<EngineEvent>()
        // A line that already started was logged as Spoken, so the failure is logged only for
        // lines that never started.
        if (!entry.hasStarted) {
            val decision = decisionFor(failure)
            val log = makeEntry(entry.line, decision, note = failureNote(failure))
            events += EngineEvent.Log(log)
        }
        return finishLine(id, events, now)
    }

    /**
     * Lines already speaking are not logged again; unstarted active lines and every waiting line
     * are logged as Stopped. The profile, voice paces and log counter survive the reset.
     */
    fun stop(): List<EngineEvent> {
        val events = mutableListOf<EngineEvent>()
        for (entry in activeLines.filterNot { it.hasStarted }) {
            events += EngineEvent.Log(makeEntry(entry.line, LogDecision.Stopped))
        }
        for (line in queue.clear()) {
            events += EngineEvent.Log(makeEntry(line, LogDecision.Stopped))
        }
        activeLines.clear()
        prefetched.clear()
        tracker.reset()
        colorMap.reset()
        dialoguePace.reset()
        events += EngineEvent.LinesChanged
        return events
    }

    fun update(settings: AppSettings) {
        this.settings = settings
        // Saved paces only fill voices not measured yet, so a settings update never replaces a
        // pace learned in this session.
        adoptVoicePaces(settings.voiceSecondsPerCharacter)
    }

    /** Switch the game voice profile. Lines already speaking keep the voice they started with. */
    fun useVoiceProfile(profile: GameVoiceProfile?): List<EngineEvent> {
        // plannedVoice reads this profile, so waiting lines without a prefetch pick it up;
        // prefetched lines keep the plan already requested.
        voiceProfile = profile
        return listOf(EngineEvent.LinesChanged)
    }

    /**
     * Does nothing for an unknown character or an edit with no fields set. Gender is applied first
     * because a ladder change resets voice, pitch and rate; explicit voice, pitch and rate in the
     * same edit are applied after it and win. Pitch and rate are clamped, so a rate above
     * rateRange.endInclusive is stored as that end.
     */
    fun apply(edit: CharacterEdit, characterId: String): List<EngineEvent> {
        val index = profile.characters.indexOfFirst { it.id == characterId }
        val hasChange = edit.gender != null || edit.voice != null || edit.pitchSemitones != null ||
            edit.rate != null || edit.isMain != null
        if (index < 0 || !hasChange) return emptyList()

        var character = profile.characters[index]
        edit.gender?.let { character = changeGender(character, it, GenderSource.Manual) }
        edit.voice?.let { character = character.copy(voice = it) }
        edit.pitchSemitones?.let {
            character = character.copy(pitchSemitones = it.coerceIn(config.pitchRange.start, config.pitchRange.endInclusive))
        }
        edit.rate?.let {
            character = character.copy(rate = it.coerceIn(config.rateRange.start, config.rateRange.endInclusive))
        }
        edit.isMain?.let { character = character.copy(isMain = it) }

        // Voice edits mark the character as manual; the main flag alone does not.
        val isVoiceEdit = edit.gender != null || edit.voice != null || edit.pitchSemitones != null || edit.rate != null
        // Only voice-related edits set isManual; an edit that only flips isMain leaves it as it
        // was.
        replaceCharacter(index, if (isVoiceEdit) character.copy(isManual = true) else character)
        return listOf(EngineEvent.ProfileChanged(profile), EngineEvent.LinesChanged)
    }

    /** Seed pace for voices not yet measured. Never overwrites a sample this session has earned. */
    private fun adoptVoicePaces(saved: Map<String, Double>) {
        for ((voiceId, pace) in saved) {
            // Zero, negative, NaN and infinite values are skipped, and existing entries are kept
            // by putIfAbsent.
            if (pace > 0 && pace.isFinite()) voicePaces.putIfAbsent(voiceId, pace)
        }
    }

    /**
     * Unmeasured voices fall back to the configured default seconds per character.
     */
    private fun voiceSecondsPerCharacter(voiceId: String): Double =
        voicePaces[voiceId] ?: config.tempoDefaultVoiceSecondsPerCharacter

    // Tempo for one character from its learned pace and the seconds this voice needs per
    // character. Absent until the character has enough samples.
    private fun learnedTempo(character: GameCharacter, voiceId: String): Double? {
        val actual = character.pace ?: return null
        if (actual.sampleCount < config.tempoMinimumSamples) return null
        // The expected pace mixes the overall dialogue rate with this character's own pace, and
        // the base tempo compares it with how long the voice needs per character.
        val expected = SpeechTempo.expectedPace(dialoguePace.charactersPerSecond, actual, config)
        return SpeechTempo.baseTempo(expected, voiceSecondsPerCharacter(voiceId), config)
    }

    // Lag is frozen once the line starts; the age of the oldest waiting line can raise it.
    private fun lagSeconds(entry: ActiveLine, now: Double): Double {
        val frozen = entry.startLagSeconds ?: maxOf(0.0, now - entry.line.firstSeenTime)
        // Uses the oldest waiting line by first-seen time, not the head of the queue. Example: a
        // line that started with a frozen 0.8 s lag while a line seen 2.5 s ago waits gets 2.5.
        val slotGap = queue.waiting.minOfOrNull { it.firstSeenTime }?.let { maxOf(0.0, now - it) } ?: 0.0
        return maxOf(frozen, slotGap)
    }

    private fun catchUpTempo(entry: ActiveLine, catchUp: Double): Double? {
        // With smart tempo off, a zero boost means no tempo is sent at all.
        if (catchUp <= 0) return null
        // Starts from the neutral tempo and treats the line as not caught up, so only the boost
        // changes speed.
        val tempo = SpeechTempo.tempo(config.tempoNeutral, false, catchUp, config)
        // Locale.ROOT keeps the decimal point fixed whatever the system locale.
        entry.paceNote = "catch-up tempo %.2f".format(Locale.ROOT, tempo)
        return tempo
    }

    private fun tempo(entry: ActiveLine, catchUp: Double): Double {
        // Narrator lines and unknown speakers find no character, so the expected pace comes from
        // the dialogue pace alone.
        val character = profile.characters.firstOrNull { it.id == entry.line.speakerId }
        val expected = SpeechTempo.expectedPace(dialoguePace.charactersPerSecond, character?.pace, config)
        val voiceSpc = voiceSecondsPerCharacter(entry.voice.voiceId)
        val base = SpeechTempo.baseTempo(expected, voiceSpc, config)
        val tempo = SpeechTempo.tempo(base, entry.isCaughtUp, catchUp, config)
        entry.paceNote = paceNote(voiceSpc, tempo)
        return tempo
    }

    /** Mark active lines as caught up once the same subtitle from the same speaker has left the screen. */
    private fun markCaughtUp(cue: CueDisappearance) {
        // A named speaker that matches no character ends the whole method; a narrator cue keeps a
        // null id and can only match narrator lines.
        val speakerId = cue.speaker?.let { name: String ->
            NameMatcher.match(name, profile.characters, config) ?: return
        }
        for (entry in activeLines) {
            if (entry.line.speakerId != speakerId) continue
            // Active lines with the same speaker are caught up only if the vanished text is judged
            // the same line.
            if (TextSimilarity.isSameLine(entry.line.text, cue.text, config)) {
                entry.isCaughtUp = true
            }
        }
    }

    private fun learnPace(cue: CueDisappearance, events: MutableList<EngineEvent>) {
        // The sample uses the cue's on-screen time, last seen minus first seen; cues that give no
        // sample teach nothing.
        val sample = SpeechTempo.sample(cue.text, cue.lastSeenTime - cue.firstSeenTime, config) ?: return
        // The overall dialogue pace learns from every usable cue, including narrator cues and
        // unmatched speakers.
        dialoguePace.learn(sample)

        val speakerName = cue.speaker ?: return
        val id = NameMatcher.match(speakerName, profile.characters, config) ?: return
        val index = profile.characters.indexOfFirst { it.id == id }
        if (index < 0) return

        // Only a matched character gets its own pace updated, followed by a ProfileChanged event.
        replaceCharacter(index, profile.characters[index].copy(pace = SpeechTempo.learn(sample, profile.characters[index].pace, config)))
        events += EngineEvent.ProfileChanged(profile)
    }

    /**
     * Filters run in order: wrong script, narrator off, then echo, the echo check being only for
     * cues that are not continuations. Next the speaker is resolved, creating a character when the
     * name is new. A waiting line that is not prefetched, has the same speaker and similar text
     * takes the new text in place and keeps its id. Otherwise a new line is built and enqueued.
     */
    private fun handleConfirmed(cue: CueObservation, ocrMs: Double?, events: MutableList<EngineEvent>) {
        val isNarrator = cue.speaker == null
        val script = ScriptDetector.detect(cue.text)
        // The detected script is passed into the log so the entry shows what was actually seen.
        if (script != config.subtitleLanguage.script) {
            skipCue(events, cue, LogDecision.SkippedWrongScript, script)
            return
        }

        if (isNarrator && !settings.narratorEnabled) {
            skipCue(events, cue, LogDecision.SkippedNarratorOff)
            return
        }
        if (cue.continuationOf == null && isEcho(cue.text)) {
            skipCue(events, cue, LogDecision.SkippedDuplicate)
            return
        }

        val characterId: String?
        val storedSpeaker: String?
        var isNewCharacter = false
        var role = SpeakerRole.Narrator
        val speaker = cue.speaker
        if (speaker != null) {
            val id = NameMatcher.match(speaker, profile.characters, config)
            var character = profile.characters.firstOrNull { it.id == id }
            if (character == null) {
                character = makeCharacter(speaker)
                // The new character is added before the line is built, so the line and later cues
                // refer to its id.
                profile = profile.copy(characters = profile.characters + character)
                isNewCharacter = true
                events += EngineEvent.ProfileChanged(profile)
            }
            characterId = character.id
            storedSpeaker = character.name
            role = if (character.isMain) SpeakerRole.Main else SpeakerRole.Background
        } else {
            characterId = null
            storedSpeaker = null
        }

        val rendered = spaceRestorer.restore(cue.text)
        // A continuation is compared by the text it continues, and a fresh cue by its own restored
        // text. Prefetched lines are skipped so a line whose speech was already requested keeps
        // the text that was sent.
        val existing = queue.waiting.firstOrNull { line ->
            line.id !in prefetched &&
                line.speakerId == characterId &&
                TextSimilarity.isSameLine(line.text, cue.continuationOf ?: rendered.text, config)
        }
        if (existing != null) {
            queue.replace(
                existing.copy(
                    text = rendered.text,
                    rawText = cue.rawText,
                    isSpacesRestored = rendered.didChange,
                )
            )
            events += EngineEvent.LinesChanged
            return
        }

        // Stops here when a continuation's new tail has too few letters to speak.
        val text = textToSpeak(cue) ?: return
        // A continuation whose tail repeats active or waiting text is dropped silently, with no
        // log entry.
        if (cue.continuationOf != null && text != cue.text && isEcho(text)) return

        // Reuse the restored cue text unless only a tail of it is spoken.
        val spoken = if (text == cue.text) rendered else spaceRestorer.restore(text)
        val line = QueuedLine(
            id = nextId(),
            speakerId = characterId,
            speakerName = storedSpeaker,
            text = spoken.text,
            firstSeenFrameIndex = cue.firstSeenFrameIndex,
            firstSeenTime = cue.firstSeenTime,
            ocrMilliseconds = ocrMs,
            isNewCharacter = isNewCharacter,
            role = role,
            rawText = cue.rawText,
            speakerRule = cue.speakerRule,
            isSpacesRestored = spoken.didChange,
            centerOffset = cue.centerOffset,
            centerY = cue.centerY,
        )

        // Prefetched ids are passed so the queue can protect them; each line it drops for the
        // backlog limit gets its own SkippedQueueFull log.
        val dropped = queue.enqueue(line, prefetched.keys.toSet())
        for (old in dropped) {
            events += EngineEvent.Log(
                makeEntry(old, LogDecision.SkippedQueueFull, note = "backlog limit ${config.maximumWaiting} lines")
            )
        }
        events += EngineEvent.LinesChanged
    }

    private fun skipCue(
        events: MutableList<EngineEvent>,
        cue: CueObservation,
        decision: LogDecision,
        script: TextScript = config.subtitleLanguage.script,
    ) {
        // The role comes from the raw name, so skipped cues from unknown speakers still get a
        // guessed role without creating a character.
        events += EngineEvent.Log(
            makeEntry(
                decision = decision,
                speakerName = cue.speaker,
                text = cue.text,
                frameIndex = cue.firstSeenFrameIndex,
                time = cue.firstSeenTime,
                script = script,
                role = role(cue.speaker),
                rawText = cue.rawText,
                note = cue.speakerRule?.note,
            )
        )
    }

    /**
     * A fresh cue is spoken whole; a continuation speaks only what tailAfter returns. A tail with
     * 2 letters is dropped when minimumLetters is 3.
     */
    private fun textToSpeak(cue: CueObservation): String? {
        if (cue.continuationOf == null) return cue.text
        val tail = TextSimilarity.tailAfter(cue.text, cue.continuationOf)
        if (tail.count { it.isLetter() } < config.minimumLetters) return null
        return tail
    }

    /**
     * Null and any failure not listed, such as SignedOut, map to SkippedSpeechUnavailable; the
     * note carries the detail.
     */
    private fun decisionFor(reason: SpeechFailure?): LogDecision = when (reason) {
        is SpeechFailure.GeminiFailed -> LogDecision.SkippedGeminiNoAnswer
        SpeechFailure.RateLimited -> LogDecision.SkippedRateLimited
        SpeechFailure.DailyLimitReached -> LogDecision.SkippedDailyLimit
        SpeechFailure.MonthlyLimitReached -> LogDecision.SkippedMonthlyLimit
        SpeechFailure.ServiceUnavailable -> LogDecision.SkippedServiceUnavailable
        SpeechFailure.ServerUnreachable -> LogDecision.SkippedServerUnreachable
        else -> LogDecision.SkippedSpeechUnavailable
    }

    /**
     * No failure gives no note; Unavailable and GeminiFailed pass their own message through.
     */
    private fun failureNote(reason: SpeechFailure?): String? = when (reason) {
        null -> null
        SpeechFailure.SignedOut -> "not signed in"
        SpeechFailure.NoSubscription -> "no subscription"
        SpeechFailure.TrialOver -> "free trial over"
        SpeechFailure.DailyLimitReached -> "daily limit reached"
        SpeechFailure.MonthlyLimitReached -> "monthly limit reached"
        SpeechFailure.ServiceUnavailable -> "service unavailable"
        SpeechFailure.ServerUnreachable -> "server unreachable"
        SpeechFailure.RateLimited -> "rate limited"
        SpeechFailure.LanguageUnavailable -> "language not available"
        is SpeechFailure.Unavailable -> reason.message
        is SpeechFailure.GeminiFailed -> reason.message
    }

    /**
     * Passing now as slotFreedAt lets the next line that starts without overlap measure its gap
     * from this finish.
     */
    private fun finishLine(id: String, events: List<EngineEvent>, now: Double): List<EngineEvent> {
        val result = events.toMutableList()
        activeLines.removeAll { it.line.id == id }
        fillFreeSlots(result, now, now)
        result += EngineEvent.LinesChanged
        return result
    }

    /** Start waiting lines while the queue allows, then plan prefetches.
     *
     * `slotFreedAt` is the moment a finishing line made room. It feeds the gap note of a line
     * that starts without overlapping another one.
     */
    private fun fillFreeSlots(events: MutableList<EngineEvent>, now: Double, slotFreedAt: Double? = null) {
        while (true) {
            // The wait of the head line lets takeNext weigh how long the queue has been held up.
            val waitingAge = queue.waiting.firstOrNull()
                ?.let { maxOf(0.0, now - it.firstSeenTime) } ?: 0.0
            // Speaker ids currently speaking go to takeNext, which decides whether another line
            // may start beside them.
            val speaking = activeLines.map { it.line.speakerId }
            val line = queue.takeNext(speaking, waitingAge) ?: break
            // Reusing the prefetched plan keeps the voice equal to the audio already requested.
            val planned = prefetched.remove(line.id) ?: plannedVoice(line)
            // A line starting while another plays is an overlap; it gets no gap note and is
            // flagged in both the request and its log.
            val isInterruption = activeLines.isNotEmpty()
            val entry = ActiveLine(line, planned.voice, if (isInterruption) null else slotFreedAt, isInterruption)
            activeLines += entry
            events += EngineEvent.StartSpeaking(
                SpeechRequest(
                    id = line.id,
                    text = line.text,
                    voice = planned.voice,
                    role = line.role,
                    isOverlap = isInterruption,
                    baseStyle = planned.baseStyle,
                    language = config.subtitleLanguage,
                )
            )
        }
        // Runs after starting lines so slots freed by lines leaving prefetched can be filled at
        // once.
        planPrefetch(events)
    }

    private fun planPrefetch(events: MutableList<EngineEvent>) {
        // Example: with prefetchAhead 2 and one line already prefetched, one more waiting line is
        // requested.
        if (prefetched.size >= config.prefetchAhead) return
        val candidates = queue.waiting.filter { it.id !in prefetched }
        for (line in candidates.take(config.prefetchAhead - prefetched.size)) {
            val planned = plannedVoice(line)
            prefetched[line.id] = planned
            events += EngineEvent.PrefetchSpeech(
                SpeechRequest(
                    id = line.id,
                    text = line.text,
                    voice = planned.voice,
                    role = line.role,
                    baseStyle = planned.baseStyle,
                    language = config.subtitleLanguage,
                )
            )
        }
    }

    /**
     * Text is an echo when it and an active or waiting line contain each other after normalizing
     * and the shorter has at least duplicateMinimumLetters non-space characters. Example: "yes"
     * inside "yes sir" has 3 and counts only when that limit is 3 or less.
     */
    private fun isEcho(text: String): Boolean {
        val candidate = TextSimilarity.normalize(text)
        val known = activeLines.map { it.line.text } + queue.waiting.map { it.text }
        if (known.isEmpty()) return false
        return known.any {
            val existing = TextSimilarity.normalize(it)
            val sharedLength = minOf(letterCount(candidate), letterCount(existing))
            sharedLength >= config.duplicateMinimumLetters &&
                (candidate.contains(existing) || existing.contains(candidate))
        }
    }

    // Counts every character of normalized text except spaces.
    private fun letterCount(normalized: String): Int = normalized.count { it != ' ' }

    /**
     * A known character's isMain wins; an unknown name falls back to SpeakerRoleGuesser.
     */
    private fun role(rawName: String?): SpeakerRole {
        if (rawName == null) return SpeakerRole.Narrator
        val id = NameMatcher.match(rawName, profile.characters, config)
        val character = profile.characters.firstOrNull { it.id == id }
        val isMain = character?.isMain ?: SpeakerRoleGuesser.isMain(rawName)
        return if (isMain) SpeakerRole.Main else SpeakerRole.Background
    }

    private fun plannedVoice(line: QueuedLine): PlannedVoice {
        // Narrator lines, and lines whose character is no longer in the profile, use the narrator
        // plan.
        val speakerId = line.speakerId ?: return ProfileVoicePlan.narrator(voiceProfile, config)
        val character = profile.characters.firstOrNull { it.id == speakerId }
            ?: return ProfileVoicePlan.narrator(voiceProfile, config)
        return ProfileVoicePlan.character(character, voiceProfile, config)
    }

    private fun currentLine(line: QueuedLine, voice: ResolvedVoice, state: LineState) = CurrentLine(
        id = line.id,
        speakerName = line.speakerName,
        text = line.text,
        voice = voice,
        state = state,
    )

    /**
     * The guessed gender picks the least used voice among characters on the same ladder, so new
     * characters spread over the available voices.
     */
    private fun makeCharacter(name: String): GameCharacter {
        val guess = NameGenderGuesser.guess(name)
        val voice = VoicePlan.leastUsedVoice(guess.gender, usedVoiceIds(guess.gender, excluding = null))
        return GameCharacter(
            nextId(),
            name,
            guess.gender,
            guess.source,
            VoiceChoice.Fixed(voice),
            0,
            0.0,
            1.0,
            false,
            SpeakerRoleGuesser.isMain(name),
        )
    }

    /**
     * excluding leaves out the character being changed, so its old voice does not count against
     * the new choice. Each voice id comes from VoicePlan.resolve for that character.
     */
    private fun usedVoiceIds(gender: Gender, excluding: String?): List<String> {
        val kind = LadderKind.of(gender)
        return profile.characters
            .filter { it.id != excluding && LadderKind.of(it.gender) == kind }
            .map { VoicePlan.resolve(it, config).voiceId }
    }

    private fun replaceCharacter(index: Int, character: GameCharacter) {
        // Edits a copy of the list and replaces the profile, so an earlier profile value held
        // elsewhere stays unchanged.
        profile = profile.copy(characters = profile.characters.toMutableList().also { it[index] = character })
    }

    private fun changeGender(character: GameCharacter, gender: Gender, source: GenderSource): GameCharacter {
        // Switching gender within the same ladder keeps voice, pitch and rate; only a ladder
        // change reassigns them.
        val changedLadder = LadderKind.of(character.gender) != LadderKind.of(gender)
        val changed = character.copy(gender = gender, genderSource = source)
        if (!changedLadder) return changed
        val assigned = VoicePlan.leastUsedVoice(gender, usedVoiceIds(gender, excluding = character.id))
        // A new ladder gets a fresh voice with neutral pitch and rate.
        return changed.copy(
            changed.id,
            changed.name,
            changed.gender,
            changed.genderSource,
            VoiceChoice.Fixed(assigned),
            0,
            0.0,
            1.0,
        )
    }

    /**
     * Joins the parts that exist, for example "lag 1.3 s; waiting 2; gap 120 ms; prefetched". The
     * gap comes from a slot freed at 20.00 with the start at 20.12, and a line that never froze
     * its lag reports 0.0 s.
     */
    private fun startNote(entry: ActiveLine, now: Double, prefetch: Boolean): String {
        val elapsed = entry.startLagSeconds ?: 0.0
        val parts = listOfNotNull(
            entry.paceNote,
            "lag %.1f s".format(Locale.ROOT, elapsed),
            "waiting ${queue.waiting.size}",
            entry.slotFreedAt?.let { "gap %d ms".format(Locale.ROOT, Math.round(maxOf(0.0, now - it) * MILLISECONDS_PER_SECOND)) },
            if (prefetch) "prefetched" else null,
            if (entry.isOverlap) "overlap" else null,
        )
        return parts.joinToString("; ")
    }

    // "pace 1.5 cps, voice 0.240 s/char, tempo 1.75"
    private fun paceNote(voiceSecondsPerCharacter: Double, tempo: Double): String {
        // The dialogue part is left out until the dialogue pace has a rate.
        val dialogue = dialoguePace.charactersPerSecond?.let { "pace %.1f cps, ".format(Locale.ROOT, it) } ?: ""
        return dialogue + "voice %.3f s/char, tempo %.2f".format(Locale.ROOT, voiceSecondsPerCharacter, tempo)
    }

    /**
     * Joins the speaker rule note, the spaces restored flag and the extra note with semicolons,
     * and stores null when none is present.
     */
    private fun makeEntry(line: QueuedLine, decision: LogDecision, voice: ResolvedVoice? = null, latency: LatencyMetrics? = null, engine: SpeechEngine? = null, note: String? = null) =
        makeEntry(
            decision,
            line.speakerName,
            line.text,
            line.firstSeenFrameIndex,
            line.firstSeenTime,
            script = config.subtitleLanguage.script,
            voice = voice,
            isNewCharacter = line.isNewCharacter,
            latency = latency,
            engine = engine,
            role = line.role,
            rawText = line.rawText,
            note = listOfNotNull(line.speakerRule?.note, "spaces restored".takeIf { line.isSpacesRestored }, note)
                .joinToString("; ").ifEmpty { null },
        )

    /**
     * The Cyrillic script default applies only when a caller passes no script, as
     * recognitionFailed does.
     */
    private fun makeEntry(
        decision: LogDecision,
        speakerName: String?,
        text: String,
        frameIndex: Int,
        time: Double,
        script: TextScript = TextScript.Cyrillic,
        voice: ResolvedVoice? = null,
        isNewCharacter: Boolean = false,
        latency: LatencyMetrics? = null,
        engine: SpeechEngine? = null,
        role: SpeakerRole? = null,
        rawText: String = "",
        note: String? = null,
    ) = LogEntry(
        id = nextLogId++,
        frameIndex = frameIndex,
        time = time,
        speakerName = speakerName,
        text = text,
        script = script,
        decision = decision,
        voice = voice,
        isNewCharacter = isNewCharacter,
        latency = latency,
        engine = engine,
        role = role,
        rawText = rawText,
        note = note,
    )

    /**
     * Converts second-based times into the millisecond values used in latency and gap notes.
     */
    private companion object {
        const val MILLISECONDS_PER_SECOND = 1000.0
    }
}
