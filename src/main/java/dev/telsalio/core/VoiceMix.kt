package dev.telsalio.core

object VoiceMix {
    /**
     * The gain for a speaker role, scaled by the overlap gain when
     * `isUnderAnotherVoice` is set.
     */
    fun gain(
        role: SpeakerRole,
        isUnderAnotherVoice: Boolean,
        config: EngineConfig = EngineConfig.standard,
    ): Double {
        // Exhaustive over SpeakerRole, so a new role will not compile until it has a gain.
        val base = when (role) {
            SpeakerRole.Main -> config.mainGain
            SpeakerRole.Background -> config.backgroundGain
            SpeakerRole.Narrator -> config.narratorGain
        }
        // With mainGain 1.0 and overlapGain 0.5, an overlapped main voice plays at 0.5.
        return if (isUnderAnotherVoice) base * config.overlapGain else base
    }
}
