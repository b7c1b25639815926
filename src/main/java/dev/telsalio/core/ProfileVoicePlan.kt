package dev.telsalio.core

object ProfileVoicePlan {
    /**
     * Convert the active game profile into a TTS assignment for this character.
     * If the profile matches a voice known to the cloud catalog, that voice and its style are used.
     * Otherwise a Narrator character gets the narrator plan, and any other character the voice
     * resolved by [VoicePlan] with no style.
     */
    fun character(
        character: GameCharacter,
        profile: GameVoiceProfile?,
        config: EngineConfig = EngineConfig.standard,
    ): PlannedVoice {
        val profileVoice = profile?.match(character.name, config)
        val catalogVoice = profileVoice?.let { CloudVoiceCatalog.voice(it.voiceId) }
        if (profileVoice != null && catalogVoice != null) {
            // Only id, name and gender come from the catalog. All other fields keep the locally
            // resolved values.
            val local = VoicePlan.resolve(character, config)
            return PlannedVoice(
                local.copy(voiceId = catalogVoice.id, voiceName = catalogVoice.name, gender = catalogVoice.gender),
                profileVoice.style,
                true,
            )
        }
        // Checked after the profile match, so a profile entry for this character wins over the
        // profile's narrator voice.
        if (character.gender == Gender.Narrator) return narrator(profile, config)
        return PlannedVoice(VoicePlan.resolve(character, config), null, false)
    }

    fun narrator(
        profile: GameVoiceProfile?,
        config: EngineConfig = EngineConfig.standard,
    ): PlannedVoice {
        val profileVoice = profile?.narrator
        val catalogVoice = profileVoice?.let { CloudVoiceCatalog.voice(it.voiceId) }
        if (profileVoice != null && catalogVoice != null) {
            // Unlike a character voice, gender stays as resolved locally.
            val local = VoicePlan.narratorVoice(config)
            return PlannedVoice(
                local.copy(voiceId = catalogVoice.id, voiceName = catalogVoice.name),
                profileVoice.style,
                true,
            )
        }
        return PlannedVoice(VoicePlan.narratorVoice(config), null, false)
    }
}
