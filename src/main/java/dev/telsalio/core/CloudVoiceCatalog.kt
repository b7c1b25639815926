/*
 * Holds a fixed list of Russian character voices plus one narrator voice, each built as a
 * VoiceInfo with the bare voice name passed as both of its first two arguments. Lookups and id
 * building use only the text after the last hyphen of an id, so a fully prefixed id and a bare
 * name resolve to the same voice.
 */
package dev.telsalio.core

object CloudVoiceCatalog {
    const val LANGUAGE = "ru-RU"

    private const val CHIRP_PREFIX = "ru-RU-Chirp3-HD-"

    val characterVoices: List<VoiceInfo> =
        listOf(
            "Aoede" to Gender.Female,
            "Leda" to Gender.Female,
            "Zephyr" to Gender.Female,
            "Charon" to Gender.Male,
            "Fenrir" to Gender.Male,
            "Orus" to Gender.Male,
            "Puck" to Gender.Male,
            "Achernar" to Gender.Female,
            "Autonoe" to Gender.Female,
            "Callirrhoe" to Gender.Female,
            "Despina" to Gender.Female,
            "Erinome" to Gender.Female,
            "Gacrux" to Gender.Female,
            "Laomedeia" to Gender.Female,
            "Pulcherrima" to Gender.Female,
            "Sulafat" to Gender.Female,
            "Vindemiatrix" to Gender.Female,
            "Achird" to Gender.Male,
            "Algenib" to Gender.Male,
            "Algieba" to Gender.Male,
            "Alnilam" to Gender.Male,
            "Enceladus" to Gender.Male,
            "Iapetus" to Gender.Male,
            "Rasalgethi" to Gender.Male,
            "Sadachbia" to Gender.Male,
            "Sadaltager" to Gender.Male,
            "Schedar" to Gender.Male,
            "Umbriel" to Gender.Male,
            "Zubenelgenubi" to Gender.Male,
        ).map { (name, gender) -> makeVoice(name, gender) }

    val narrator: VoiceInfo = makeVoice("Kore", Gender.Narrator)

    /**
     * Checks the narrator first, then the character list, and returns null for a name in neither,
     * so an id ending in "-Kore" always gives the narrator.
     */
    fun voice(voiceId: String): VoiceInfo? {
        val name = displayName(voiceId)
        if (narrator.name == name) return narrator
        return characterVoices.firstOrNull { it.name == name }
    }

    /**
     * Returns the whole id when it has no hyphen, so "Kore" and "ru-RU-Chirp3-HD-Kore" both give
     * "Kore".
     */
    fun displayName(voiceId: String): String = voiceId.substringAfterLast('-')

    /**
     * Accepts a bare name or any hyphenated id and rebuilds the full id by putting the fixed
     * prefix before the display name.
     */
    fun chirpVoiceId(voiceId: String): String = CHIRP_PREFIX + displayName(voiceId)

    private fun makeVoice(name: String, gender: Gender): VoiceInfo =
        VoiceInfo(
            name,
            name,
            LANGUAGE,
            gender,
        )
}
