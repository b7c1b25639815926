package dev.telsalio.core

import java.security.MessageDigest
import java.util.Locale
import kotlin.math.floor

/**
 * A request's disk-cache identity, as an equality key.
 *
 * # Legacy compatibility
 *
 * For the original Chirp-only shape (no model, no style, Russian) [fileName]
 * hashes a pre-image without any version prefix. Other dimensions are folded
 * in with a version prefix so they can never collide with a legacy key.
 *
 * Rate is rounded to 2 decimal places before it becomes part of the key.
 */
internal class SpeechCacheKey(
    val text: String,
    val voiceId: String,
    speakingRate: Double,
    val engine: SpeechEngine = SpeechEngine.Chirp,
    val modelId: String? = null,
    val style: String? = null,
    val language: VoiceLanguage = VoiceLanguage.russian
) {
    /**
     * Rounds half up to 2 places, so 0.987 becomes 0.99; rates that round alike share one cache
     * file.
     */
    val speakingRate: Double = floor(speakingRate * 100.0 + 0.5) / 100.0

    /** Disk file name: the SHA-256 of the key's pre-image as 64 lowercase hex chars. */
    val fileName: String
        get() {
            val legacyShape = engine == SpeechEngine.Chirp && modelId == null && style == null
            val plainRussian = language == VoiceLanguage.russian
            val preimage = if (plainRussian && legacyShape) {
                // Legacy pre-image, without a version prefix.
                "$voiceId\n${formatRate()}\n$text"
            } else {
                // Only non-Russian pre-images carry the language id, behind a v3 prefix.
                val prefix = if (plainRussian) "v2" else "v3\n${language.id}"
                "$prefix\n${engine.name.lowercase(Locale.ROOT)}\n${modelId.orEmpty()}\n" +
                    "${style.orEmpty()}\n$voiceId\n${formatRate()}\n$text"
            }
            return MessageDigest.getInstance("SHA-256")
                .digest(preimage.toByteArray())
                .joinToString("") { "%02x".format(Locale.ROOT, it) }
        }

    /**
     * Equality and hashing follow the digest, so keys with different raw rates can be equal.
     */
    override fun equals(other: Any?): Boolean = other is SpeechCacheKey && fileName == other.fileName

    override fun hashCode(): Int = fileName.hashCode()

    /**
     * Locale.ROOT keeps the '.' separator, so file names do not change with the device locale.
     */
    private fun formatRate(): String = "%.2f".format(Locale.ROOT, speakingRate)
}
