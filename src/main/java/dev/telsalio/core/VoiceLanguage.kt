/*
 * Defines a fixed set of dubbing languages as companion constants, each pairing an id, a native
 * display name, a script and an OCR model. Lookups search the all list by id, and fromStored turns
 * a saved id back into a language, defaulting to Russian.
 */
package dev.telsalio.core

/**
 * A language the app can dub, with the [TextScript] its text is written in
 * and the [OcrModel] that reads it.
 */
data class VoiceLanguage(
    val id: String,
    val nativeName: String,
    val script: TextScript,
    val ocrModel: OcrModel,
) {
    /**
     * Looked up by id on each access, and null for any id without an entry in previewPhrases.
     */
    val previewPhrase: String? get() = previewPhrases[id]

    companion object {
        val russian = VoiceLanguage("ru", "Русский", TextScript.Cyrillic, OcrModel.Eslav)
        val portugueseBrazil =
            VoiceLanguage("pt-BR", "Português (Brasil)", TextScript.Latin, OcrModel.Latin)
        val spanishMexico =
            VoiceLanguage("es-MX", "Español (México)", TextScript.Latin, OcrModel.Latin)
        val spanishSpain =
            VoiceLanguage("es-ES", "Español (España)", TextScript.Latin, OcrModel.Latin)
        val french = VoiceLanguage("fr", "Français", TextScript.Latin, OcrModel.Latin)
        val german = VoiceLanguage("de", "Deutsch", TextScript.Latin, OcrModel.Latin)
        val italian = VoiceLanguage("it", "Italiano", TextScript.Latin, OcrModel.Latin)
        val polish = VoiceLanguage("pl", "Polski", TextScript.Latin, OcrModel.Latin)

        val all = listOf(
            russian, portugueseBrazil, spanishMexico, spanishSpain,
            french, german, italian, polish,
        )

        /**
         * Exact, case-sensitive match on id that returns the first hit or null, so "pt-br" finds
         * nothing.
         */
        fun fromId(id: String): VoiceLanguage? = all.find { it.id == id }

        /** Resolves a stored value, falling back to Russian when it is missing or unknown. */
        fun fromStored(value: String?): VoiceLanguage =
            value?.let { fromId(it) } ?: russian

        /**
         * Every id in all has an entry here, so previewPhrase is non-null for each built-in
         * language.
         */
        private val previewPhrases: Map<String, String> = mapOf(
            "ru" to "Привет! Так будет звучать мой голос.",
            "pt-BR" to "Olá! É assim que a minha voz vai soar.",
            "es-MX" to "¡Hola! Así sonará mi voz.",
            "es-ES" to "¡Hola! Así sonará mi voz.",
            "fr" to "Salut ! Voilà à quoi ressemblera ma voix.",
            "de" to "Hallo! So wird meine Stimme klingen.",
            "it" to "Ciao! Ecco come suonerà la mia voce.",
            "pl" to "Cześć! Tak będzie brzmiał mój głos.",
        )
    }
}
