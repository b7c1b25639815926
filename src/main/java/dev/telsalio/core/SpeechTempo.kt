package dev.telsalio.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Подбор темпа речи по темпу чтения субтитров, скорости голоса и накопленному запаздыванию.
 */
object SpeechTempo {
    /** Коэффициент `charactersPerSecond`. Слишком короткие или длинные реплики не образец. */
    fun sample(text: String, onScreenSeconds: Double, config: EngineConfig = EngineConfig.standard): Double? {
        if (onScreenSeconds !in config.tempoSampleSeconds) return null
        if (text.length < config.tempoSampleMinimumCharacters) return null

        // Длинный текст, показанный слишком коротко, не считается образцом.
        if (onScreenSeconds < config.tempoSampleLongTextSeconds &&
            text.length > config.tempoSampleLongTextCharacters
        ) return null

        // For example, 40 characters over 4 seconds gives 10 per second, capped at
        // tempoSampleMaximumPace.
        return min(text.length.toDouble() / onScreenSeconds, config.tempoSampleMaximumPace)
    }

    /** Медленное скользящее среднее по одному разумному образцу. */
    fun learn(sample: Double, pace: SpeakerPace?, config: EngineConfig = EngineConfig.standard): SpeakerPace {
        // The first sample is taken as it is, without smoothing.
        val current = pace ?: return SpeakerPace(charactersPerSecond = sample, sampleCount = 1)
        val weight = config.tempoSmoothingWeight
        return SpeakerPace(
            charactersPerSecond = current.charactersPerSecond * (1 - weight) + sample * weight,
            sampleCount = current.sampleCount + 1,
        )
    }

    /**
     * Смешивает общий темп диалога с личным темпом персонажа. Без личных образцов берётся
     * общий темп.
     */
    fun expectedPace(
        dialoguePace: Double?,
        characterPace: SpeakerPace?,
        config: EngineConfig = EngineConfig.standard,
    ): Double? {
        // A pace with zero samples counts as no pace.
        val character = characterPace?.takeIf { it.sampleCount >= 1 }

        // Пока личных образцов мало, личный темп усредняется с общим; дальше берётся только личный.
        return when {
            character == null -> dialoguePace
            // Blending still applies at exactly tempoBlendSamples samples.
            dialoguePace != null && character.sampleCount <= config.tempoBlendSamples ->
                (character.charactersPerSecond + dialoguePace) / 2
            else ->
                character.charactersPerSecond
        }
    }

    /** secondsPerCharacter одного голоса по длительности его аудио. */
    fun voiceSample(
        characterCount: Int,
        audioSeconds: Double,
        config: EngineConfig = EngineConfig.standard,
    ): Double? {
        // Zero, negative, NaN or infinite audio lengths are rejected, as are texts too short to
        // measure.
        if (characterCount < config.tempoVoiceSampleMinimumCharacters || audioSeconds <= 0 || !audioSeconds.isFinite()) return null
        return audioSeconds / characterCount.toDouble()
    }

    /** Устойчивое медленное обучение на каждом выбранном голосе интерполяцией `tempoVoiceWeight`. */
    fun learnVoice(
        sample: Double,
        secondsPerCharacter: Double?,
        config: EngineConfig = EngineConfig.standard,
    ): Double {
        val current = secondsPerCharacter ?: return sample
        val weight = config.tempoVoiceWeight
        return current * (1 - weight) + sample * weight
    }

    /**
     * Базовый темп: ожидаемая скорость чтения, умноженная на секунды голоса на символ,
     * в пределах `tempoRange`. Без ожидаемой скорости — нейтральный темп.
     */
    fun baseTempo(
        expectedPace: Double?,
        voiceSecondsPerCharacter: Double,
        config: EngineConfig = EngineConfig.standard,
    ): Double {
        if (expectedPace == null) return config.tempoNeutral

        // Characters per second times seconds per character gives a plain ratio. For example, 15 ×
        // 0.08 = 1.2, before clamping.
        return (expectedPace * voiceSecondsPerCharacter).coerceIn(
            config.tempoRange.start,
            config.tempoRange.endInclusive,
        )
    }

    /**
     * Берёт только положительное превышение запаздывания над допуском, делённое на горизонт.
     * Допуск зависит от того, включён ли умный темп.
     */
    fun lagBoost(
        lagSeconds: Double,
        isSmartTempoEnabled: Boolean,
        config: EngineConfig = EngineConfig.standard,
    ): Double {
        val allowance = if (isSmartTempoEnabled) {
            config.tempoLagAllowanceSeconds
        } else {
            config.tempoOffLagAllowanceSeconds
        }
        // With lag 5 s, allowance 2 s and horizon 6 s, this gives 0.5. A lag inside the allowance
        // gives 0.
        return max(0.0, (lagSeconds - allowance) / config.tempoLagHorizonSeconds)
    }

    /** Итоговый темп, ограниченный сверху и округлённый до шага `tempoStep`. */
    fun tempo(
        base: Double,
        isCaughtUp: Boolean,
        lagBoost: Double,
        config: EngineConfig = EngineConfig.standard,
    ): Double {
        val boost = if (isCaughtUp) config.tempoCatchUpBoost else 0.0
        // The ceiling never falls below base, so the catch-up cap cannot lower the tempo. lagBoost
        // is added after the cap and is bounded only by the final range's upper end.
        val smoothCeiling = max(base, config.tempoCeiling)
        val smooth = min(min(base + boost, smoothCeiling) + lagBoost, config.tempoFinalRange.endInclusive)

        // Округление до ближайшего шага; эпсилон гасит ошибку представления чисел на границе половины шага.
        return floor(smooth / config.tempoStep + 0.5 + STEP_EPSILON) * config.tempoStep
    }

    private const val STEP_EPSILON = 1e-9
}
