package dev.telsalio.core

/**
 * The engine's tunable numbers, held together here rather than scattered as anonymous literals deep
 * in the logic, so a change is made in exactly one place.
 *
 * Distances given as multiples of a line height stay as multiples of a line height; pixel distances
 * stay in pixels.
 */
data class EngineConfig(
    // --- Layout analysis: grouping recognized lines into blocks. ---
    /** How close two lines' horizontal centers must be, in line heights, to share a column. */
    val centerToleranceLineHeights: Double = 1.0,
    /** The accepted band for a cue row's height, in line heights. */
    val rowHeightMinimum: Double = 0.55,
    val rowHeightMaximum: Double = 1.4,
    /** How close two rows' vertical centers must be, in line heights, to share a row group. */
    val rowGroupToleranceLineHeights: Double = 0.4,
    /** A vertical gap above this many line heights splits two blocks into separate stacks. */
    val blockGapLineHeights: Double = 2.5,
    /** The recent window used to judge whether a column carries a cue stack. */
    val columnWindowRows: Int = 25,
    /** The smallest number of recent rows a column must carry, so one odd read does not qualify it. */
    val columnMinimumRows: Int = 9,
    /** The tolerance, in line heights, for a zone's real position against its learned starting edge. */
    val zoneEdgeLineHeights: Double = 0.5,

    // --- Capitals disambiguation. ---
    /** Whether to use the all-caps rule at all. */
    val capitalsRuleEnabled: Boolean = true,
    /** How many letters an all-caps word needs before the rule applies to it. */
    val capitalsMinimumLetters: Int = 4,

    // --- Confidence and readability gates. ---
    /** The confidence below which a fragment cannot represent a stack. */
    val minimumConfidence: Double = 0.5,
    /** The shortest letter run kept once detector noise is stripped. */
    val minimumLetters: Int = 2,
    /** Strict comparisons compare with this epsilon, so an exact shared boundary is not undercut by float error. */
    val comparisonEpsilon: Double = 1e-9,

    // --- The unreadable-cue hint. ---
    /** A line this short, in pixels, is a candidate for the small-text hint. */
    val smallLineHeightPixels: Double = 22.0,
    /** Below this confidence a readable line still marks the zone as struggling. */
    val unsureConfidence: Double = 0.8,
    /** The share of a window that must be small or unsure before the hint considers showing. */
    val unsureShare: Double = 0.5,
    /** The share of pairs whose heights drift before geometry counts as drifting. */
    val sizeDriftShare: Double = 0.5,
    /** How many letters of readable text a frame needs; a near-empty frame is not a reading chance. */
    val hintMinimumLetters: Int = 8,
    /** The recent-frame window the hint looks at. */
    val hintWindowFrames: Int = 6,
    /** How many of those frames must show a struggle before the hint appears. */
    val hintShowFrames: Int = 4,
    /** Seconds a showing hint stays on screen. */
    val hintShowSeconds: Double = 3.0,
    /** How many recent frames must be calm before the hint clears. */
    val hintHideFrames: Int = 6,
    /** Seconds a toggled level holds before any automatic change may follow. */
    val hintMinimumToggleSeconds: Double = 8.0,
    /** How many automatic level changes are allowed per session. */
    val maximumHints: Int = 2,

    // --- Speaker labelling. ---
    val speakerLabel: SpeakerLabel = SpeakerLabel.ColonAfterName,
    val nameMaximumWords: Int = 3,
    val nameMaximumLength: Int = 24,

    // --- Name capture: reading who is speaking. ---
    /** The language subtitles are read in. */
    val subtitleLanguage: VoiceLanguage = VoiceLanguage.russian,
    /** How alike two readings of a name must be to read as the same name. */
    val similarityThreshold: Double = 0.8,
    /** The longest name held to an exact match. */
    val exactMatchLetterLimit: Int = 5,
    /** How many confident sightings confirm a name. */
    val confirmFrames: Int = 2,
    /** The confidence a single sighting (or sightings within [repeatGap]) needs to confirm a long name. */
    val singleSightingConfidence: Double = 0.9,
    /** Letters a name must reach to be confirmed by a single sighting. */
    val singleSightingMinimumLetters: Int = 8,
    /** Seconds within which sightings count as one. */
    val repeatGap: Double = 1.5,
    /** Seconds with no cue that close a cue. */
    val cueVanishGap: Double = 0.6,
    /** A cue brighter than the darkest by under this fraction of the span has no trusted luminance. */
    val brightnessTieFraction: Double = 0.15,
    /** Names shorter than this many letters are held to an exact match. */
    val nameExactBelowLetters: Int = 4,
    /** From this many letters on, a name allows a second edit. */
    val nameTwoEditsFromLetters: Int = 7,

    // --- Color matching. ---
    val colorMatchDistance: Double = 4.5,
    val colorMatchMargin: Double = 3.0,
    val colorMinimumConfidence: Double = 0.5,

    // --- Repeat suppression. ---
    /** Within this many seconds a repeat of the line still "in effect" counts as the same moment. */
    val continuationSeconds: Double = 4.0,
    val dialogueResetSeconds: Double = 20.0,

    // --- Block assembly: collecting one stack. ---
    /** How close a fragment's center must be to a collector's, in line heights. */
    val collectorCenterDistanceLineHeights: Double = 1.0,
    /** Two centers within this many line heights share one horizontal alignment. */
    val alignmentAgreementLineHeights: Double = 0.5,
    /** How far above a stack the cue may sit to be part of it, in line heights. */
    val regionMarginAboveLineHeights: Double = 1.5,
    /** How far below a stack the cue may sit to be part of it, in line heights. */
    val regionMarginBelowLineHeights: Double = 1.0,
    /** The width allowance around a stack's collected fragments, as a factor. */
    val regionWidthFactor: Double = 1.4,
    /** Two groups this far apart are never one stack, in line heights. */
    val groupsFarApartLineHeights: Double = 6.0,
    /** Text shorter than this, in pixels, counts as small. */
    val smallTextPixels: Double = 14.0,
    /** Dropping below this many lines discards the stack as unreadable. */
    val minimumSelectedLines: Int = 2,
    /** The longest a single cue may keep collecting before it is closed anyway, in seconds. */
    val collectingSafetyStopSeconds: Int = 300,
    /** The vertical margin around a captured thumbnail, in line heights. */
    val thumbnailMarginLineHeights: Double = 0.3,
    /** The widest a thumbnail is kept, in pixels. */
    val thumbnailMaximumWidth: Int = 480,

    // --- Capture cadence and energy management. ---
    val framesPerSecond: Double = 4.0,
    /** The reduced rate on a healthy device whose picture has not changed for a while. */
    val slowFramesPerSecond: Double = 2.0,
    /** How long the picture must stay unchanged before the loop steps down to [slowFramesPerSecond]. */
    val slowAfterUnchangedSeconds: Double = 10.0,
    /** The rate while the picture is idle. */
    val idleFramesPerSecond: Double = 1.0,
    /** How many consecutive frames with no text before the loop goes idle. */
    val idleAfterEmptyFrames: Int = 8,
    /** The Android thermal status at which the engine throttles. */
    val thermalThrottleStatus: Int = 2, // THERMAL_STATUS_MODERATE
    /** How often to re-read the thermal status. */
    val thermalRereadSeconds: Double = 10.0,

    // --- Serialization and concurrency. ---
    val zoomTolerance: Float = 0.05f,
    val maximumWaiting: Int = 40,
    val prefetchAhead: Int = 2,
    val serverMaximumInFlight: Int = 3,
    /** How many voices may play at once. */
    val maximumVoices: Int = 2,

    // --- Playback, selection, duplicate suppression. ---
    val overlapLagSeconds: Double = 3.0,
    val overlapGain: Double = 0.35,
    val mainGain: Double = 1.0,
    val narratorGain: Double = 0.8,
    val backgroundGain: Double = 0.55,
    val duplicateMinimumLetters: Int = 8,

    // --- Catch-up tempo: playing dialogue faster when the video runs ahead. ---
    /** A voice with no pace history assumes this delivery speed, seconds per character. */
    val tempoDefaultVoiceSecondsPerCharacter: Double = 1.0 / 14.0,
    /** Neutral tempo. */
    val tempoNeutral: Double = 1.0,
    /** The band the engine is allowed to work in. */
    val tempoRange: ClosedFloatingPointRange<Double> = 0.95..1.6,
    /** Hard ceiling. */
    val tempoCeiling: Double = 1.7,
    /** Extra tempo applied beyond the exact match. */
    val tempoCatchUpBoost: Double = 0.15,
    /** How much accumulated lag is allowed. */
    val tempoLagAllowanceSeconds: Double = 1.5,
    /** How much lag is allowed while the engine is off. */
    val tempoOffLagAllowanceSeconds: Double = 3.0,
    /** Cap for the lag reading. */
    val tempoLagHorizonSeconds: Double = 8.0,
    /** Tempo step. */
    val tempoStep: Double = 0.05,
    /** Gradual tempo travel, seconds. */
    val tempoRampSeconds: Double = 0.3,
    /** Reference readings a voice needs before pace contributes. */
    val tempoMinimumSamples: Int = 1,
    val tempoSmoothingWeight: Double = 0.3,
    val tempoDialogueWeight: Double = 0.4,
    val tempoVoiceWeight: Double = 0.3,
    /** Reference readings at which observation takes over from the default. */
    val tempoBlendSamples: Int = 3,
    /** Voice-wide pace uses only lines at least this long. */
    val tempoVoiceSampleMinimumCharacters: Int = 12,
    /** What playback observation accepts as one complete line's duration. */
    val tempoSampleSeconds: ClosedFloatingPointRange<Double> = 0.8..12.0,
    val tempoSampleMinimumCharacters: Int = 12,
    val tempoSampleMaximumPace: Double = 30.0,
    val tempoSampleLongTextSeconds: Double = 1.5,
    val tempoSampleLongTextCharacters: Int = 20,
    val tempoStretchMargin: Double = 0.05,
    val tempoFinalRange: ClosedFloatingPointRange<Double> = 0.8..1.8,
    /** The speed sliders' range. */
    val speedSliderRange: ClosedFloatingPointRange<Double> = 0.8..1.5,

    // --- Narrator voice. ---
    /** Legacy female voices. */
    val legacyFemaleVoices: List<String> = listOf("Aoede", "Leda", "Zephyr"),
    /** Legacy male voices. */
    val legacyMaleVoices: List<String> = listOf("Charon", "Fenrir", "Orus", "Puck"),
    /** The narrator's default voice. */
    val narratorVoiceId: String = "Kore",
    /** Neutral pitch and rate defaults. */
    val narratorPitchSemitones: Double = 0.0,
    val narratorRate: Double = 1.0,
    /** The allowed pitch and rate extents. */
    val pitchRange: ClosedFloatingPointRange<Double> = -4.0..4.0,
    val rateRange: ClosedFloatingPointRange<Double> = 0.8..1.25,

    // --- Same-line skipping. ---
    val skipUnchangedLines: Boolean = false,
    val skipMinimumConfidence: Double = 0.9,
    val skipMaximumReuses: Int = 5,
    /** How long recognition may keep failing before it is reported. */
    val recognizerFailureLimitSeconds: Double = 10.0,

    // --- Overlap trimming. ---
    val trimThreshold: Double = 0.015,
    val trimPreRollSeconds: Double = 0.06,
    val trimGiveUpSeconds: Double = 1.2,

    // --- Service behavior. ---
    val serverFirstAudioTimeoutSeconds: Double = 2.5,
    val busyRetryDelaySeconds: Double = 0.3,
    val breakerStepsSeconds: List<Double> = listOf(5.0, 15.0, 60.0),
    val cacheLimitBytes: Long = 300L * 1024 * 1024,
    val keepWarmIntervalSeconds: Double = 50.0,

    // --- Trouble announcements. ---
    val announcementRepeatSeconds: Double = 600.0,
    val announcementRateDrops: Int = 3,
    val announcementRateWindowSeconds: Double = 60.0,
    val announcementIdleWaitSeconds: Double = 5.0,

    // --- Cloud model. ---
    val geminiModelId: String = "gemini-3.8-flash-lite-tts",
) {
    // Every property is a val with a default and the class declares no init block, so the shared
    // instance below is built once, without checks, from exactly the defaults above.
    companion object {
        /**
         * The all-default configuration. Changing a default above changes this value. For a
         * variant, use copy(name = value), which returns a new EngineConfig and leaves this one as
         * it is. Data class equality compares every property, so EngineConfig() == standard, and a
         * copy that sets a field back to its default equals it again. Several defaults come in
         * pairs that only make sense in one order, and the class checks none of them, so a copy
         * can break them. Examples: rowHeightMinimum 0.55 stays below rowHeightMaximum 1.4,
         * columnMinimumRows 9 fits inside columnWindowRows 25, and hintShowFrames 4 fits inside
         * hintWindowFrames 6. The tempo bands nest: tempoRange 0.95..1.6 lies inside
         * tempoFinalRange 0.8..1.8, with tempoCeiling 1.7 between their tops. The byte limit works
         * out as cacheLimitBytes = 300 × 1024 × 1024 = 314,572,800 bytes. The L on the first
         * factor makes the product a Long from the start.
         */
        val standard = EngineConfig()
    }
}
