package dev.telsalio.core

/**
 * Decides which catalog voice speaks which character, and resolves a
 * character to the concrete voice it should use.
 */
object VoicePlan {
    /** The legacy voice for a gender, picked by variant index from the configured list. */
    fun legacyVoiceId(gender: Gender, variantIndex: Int, config: EngineConfig = EngineConfig.standard): String {
        val voices = if (gender == Gender.Female) config.legacyFemaleVoices else config.legacyMaleVoices
        // Negative indexes use the first voice, and larger ones wrap: index 5 of 3 voices picks
        // the third. An empty list throws.
        return voices[maxOf(0, variantIndex) % voices.size]
    }

    /**
     * Picks the gender's character voice currently used by the fewest characters,
     * so newly-met characters spread across distinct voices.
     * Ties resolve to the earlier entry in the catalog.
     */
    fun leastUsedVoice(gender: Gender, usedVoiceIds: List<String>): String {
        // Every gender but Female, Narrator included, draws from the male voices.
        val group = if (gender == Gender.Female) Gender.Female else Gender.Male
        // Uses are counted by display name, so ids sharing a name count as one voice.
        val usesByVoice = usedVoiceIds.groupingBy { CloudVoiceCatalog.displayName(it) }.eachCount()
        return CloudVoiceCatalog.characterVoices
            .filter { it.gender == group }
            .minBy { usesByVoice[it.name] ?: 0 }
            .id
    }

    /** Resolves a character to its concrete voice: the gender default, or its user pick. */
    fun resolve(character: GameCharacter, config: EngineConfig = EngineConfig.standard): ResolvedVoice {
        if (character.gender == Gender.Narrator) return narratorVoice(config)

        var voiceId = legacyVoiceId(character.gender, character.variantIndex, config)
        val pick = character.voice
        if (pick is VoiceChoice.Fixed) {
            // A Fixed pick is matched by display name; without a match the legacy voice stays.
            CloudVoiceCatalog.characterVoices
                .find { it.name == CloudVoiceCatalog.displayName(pick.voiceId) }
                ?.let { voiceId = it.id }
        }

        val voice = CloudVoiceCatalog.voice(voiceId)
        return ResolvedVoice(
            voiceId = voiceId,
            voiceName = voice?.name ?: CloudVoiceCatalog.displayName(voiceId),
            gender = voice?.gender ?: character.gender,
            pitchSemitones = NO_PITCH,
            rate = character.rate,
        )
    }

    fun narratorVoice(config: EngineConfig = EngineConfig.standard): ResolvedVoice {
        val voice = CloudVoiceCatalog.voice(config.narratorVoiceId)
        return ResolvedVoice(
            voiceId = config.narratorVoiceId,
            voiceName = voice?.name ?: CloudVoiceCatalog.displayName(config.narratorVoiceId),
            gender = Gender.Narrator,
            pitchSemitones = NO_PITCH,
            rate = config.narratorRate,
        )
    }

    private const val NO_PITCH = 0.0
}
