package dev.telsalio.speech

/** Where announcement clips come from. */
interface ClipSource {
    /** The WAV bytes of the clip [key] in [language], or null when there is none. */
    fun read(language: String, key: String): ByteArray?
}
