package dev.telsalio.core

/** The presumed language for the first voice, before the menu persists anything.
 *
 * Only the first system tag counts. Its language picks the voice when that voice is among the
 * offered ones; everything else falls back to Russian.
 */
public object FirstRunLanguage {

    /** `systemTags` arrive most-preferred first, as language tags split by `-` or `_`. */
    public fun choose(systemTags: List<String>, offered: List<VoiceLanguage>): VoiceLanguage {
        val tag = systemTags.firstOrNull() ?: return VoiceLanguage.russian
        // Trimming and dropping empty parts lets " fr_" still yield "fr"; a blank tag yields no
        // parts and gets Russian.
        val parts = tag.trim().split('-', '_').filter { it.isNotEmpty() }
        val language = parts.firstOrNull()?.lowercase() ?: return VoiceLanguage.russian
        // The region is the first later part made of exactly two letters.
        val region = parts.drop(1)
            .firstOrNull { it.length == 2 && it.all(Char::isLetter) }
            ?.uppercase()

        // Any Portuguese tag maps to Brazil; Spanish picks Spain only for region ES, so "es" or
        // "es-419" picks Mexico.
        val presumed = when (language) {
            "pt" -> VoiceLanguage.portugueseBrazil
            "fr" -> VoiceLanguage.french
            "es" -> if (region == "ES") VoiceLanguage.spanishSpain else VoiceLanguage.spanishMexico
            "de" -> VoiceLanguage.german
            "it" -> VoiceLanguage.italian
            "pl" -> VoiceLanguage.polish
            else -> VoiceLanguage.russian
        }
        // An unoffered match still falls back to Russian, whether or not Russian is offered.
        return if (presumed in offered) presumed else VoiceLanguage.russian
    }
}
