package dev.telsalio.core

/**
 * The engine's subtitle-recognition values, kept together as their own settings group.
 * Immutable; written back with `copy`.
 */
data class RecognitionSettings(
    /** Minimum row height for a line to count as the main subtitle. */
    val rowHeightMinimum: Double,
    /** How many line-heights apart two boxes must be to be treated as separate subtitle blocks. */
    val blockGapLineHeights: Double,
    val speakerLabel: SpeakerLabel,
    /** Maximum number of words a speaker name can have. */
    val nameMaximumWords: Int,
    /** Window, in rows, for vertically stacked lines. */
    val columnWindowRows: Int,
    /** Minimum number of rows a column group needs. */
    val columnMinimumRows: Int,
    /** Second cue for a speaker label: its text is all capitals. */
    val capitalsRuleEnabled: Boolean,
    /** Minimum letters before the capitals cue can treat a speaker label as confirmed. */
    val capitalsMinimumLetters: Int,
    /** The language the subtitles are written in. */
    val subtitleLanguage: VoiceLanguage,
    /** Minimum OCR confidence for a reading that has only been seen once. */
    val singleSightingConfidence: Double,
    /** The shortest reading that can be trusted on a single sighting. */
    val singleSightingMinimumLetters: Int,
    /** Number of consecutive readings before a line is confirmed. */
    val confirmFrames: Int,
    /** Threshold for a reading to count as a repeat of the last spoken line. */
    val repeatGap: Double,
) {

    /**
     * The full engine configuration, built from `base` with these overrides applied on top. Every other
     * value of `base` is left exactly as it is.
     */
    fun toEngineConfig(base: EngineConfig = EngineConfig.standard): EngineConfig =
        base.copy(
            speakerLabel = speakerLabel,
            rowHeightMinimum = rowHeightMinimum,
            blockGapLineHeights = blockGapLineHeights,
            nameMaximumWords = nameMaximumWords,
            columnWindowRows = columnWindowRows,
            columnMinimumRows = columnMinimumRows,
            capitalsRuleEnabled = capitalsRuleEnabled,
            capitalsMinimumLetters = capitalsMinimumLetters,
            subtitleLanguage = subtitleLanguage,
            singleSightingConfidence = singleSightingConfidence,
            singleSightingMinimumLetters = singleSightingMinimumLetters,
            confirmFrames = confirmFrames,
            repeatGap = repeatGap,
        )

    /** Every numeric field clamped to its allowed range; fractions are rounded to two decimals. */
    fun validated(): RecognitionSettings {
        // The window is clamped first so the column minimum can be capped at it below; a minimum
        // of 5 with a window of 3 becomes 3.
        val window = columnWindowRows.coerceIn(RecognitionLimits.columnWindowRows)
        // Only numeric fields change here; speakerLabel, capitalsRuleEnabled and subtitleLanguage
        // are copied through unchanged.
        return copy(
            rowHeightMinimum = rowHeightMinimum.clampedFraction(RecognitionLimits.rowHeightMinimum, gta6.rowHeightMinimum),
            blockGapLineHeights = blockGapLineHeights.clampedFraction(RecognitionLimits.blockGapLineHeights, gta6.blockGapLineHeights),
            nameMaximumWords = nameMaximumWords.coerceIn(RecognitionLimits.nameMaximumWords),
            columnWindowRows = window,
            columnMinimumRows = columnMinimumRows.coerceIn(RecognitionLimits.columnMinimumRows).coerceAtMost(window),
            capitalsMinimumLetters = capitalsMinimumLetters.coerceIn(RecognitionLimits.capitalsMinimumLetters),
            singleSightingConfidence = singleSightingConfidence.clampedFraction(RecognitionLimits.singleSightingConfidence, gta6.singleSightingConfidence),
            singleSightingMinimumLetters = singleSightingMinimumLetters.coerceIn(RecognitionLimits.singleSightingMinimumLetters),
            confirmFrames = confirmFrames.coerceIn(RecognitionLimits.confirmFrames),
            repeatGap = repeatGap.clampedFraction(RecognitionLimits.repeatGap, gta6.repeatGap),
        )
    }

    /**
     * This is shared by the four fractional fields. The fallback is used only for NaN.
     */
    private fun Double.clampedFraction(range: ClosedFloatingPointRange<Double>, fallback: Double): Double {
        // NaN fails every comparison, so coerceIn would pass it through unchanged; it is replaced
        // by the matching `gta6` value instead. Infinities are clamped to the range ends.
        val clean = if (isNaN()) fallback else coerceIn(range)
        // The value is rounded to two decimals after clamping, so 0.456 becomes 0.46.
        return Math.round(clean * 100.0) / 100.0
    }

    companion object {
        /**
         * This is the reverse of toEngineConfig: of(config).toEngineConfig(config) gives back a
         * config with the same values.
         */
        fun of(config: EngineConfig): RecognitionSettings =
            RecognitionSettings(
                rowHeightMinimum = config.rowHeightMinimum,
                blockGapLineHeights = config.blockGapLineHeights,
                speakerLabel = config.speakerLabel,
                nameMaximumWords = config.nameMaximumWords,
                columnWindowRows = config.columnWindowRows,
                columnMinimumRows = config.columnMinimumRows,
                capitalsRuleEnabled = config.capitalsRuleEnabled,
                capitalsMinimumLetters = config.capitalsMinimumLetters,
                subtitleLanguage = config.subtitleLanguage,
                singleSightingConfidence = config.singleSightingConfidence,
                singleSightingMinimumLetters = config.singleSightingMinimumLetters,
                confirmFrames = config.confirmFrames,
                repeatGap = config.repeatGap,
            )

        /**
         * The engine's standard values are used as the NaN fallbacks in validated(). They are
         * taken as they are and are not validated themselves.
         */
        val gta6: RecognitionSettings = of(EngineConfig.standard)
    }
}
