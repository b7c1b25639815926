package dev.telsalio.android.audio

import android.content.res.AssetManager
import dev.telsalio.speech.ClipSource
import java.io.IOException

/**
 * Reads announcement clips straight out of the APK's assets.
 *
 * The language is part of the path rather than of the file name, so
 * languages share a directory tree.
 */
class AssetClipSource(private val assets: AssetManager) : ClipSource {

    override fun read(language: String, key: String): ByteArray? =
        readClip(language, key) ?: STAND_IN_KEYS[key]?.let { readClip(language, it) }

    private fun readClip(language: String, key: String): ByteArray? =
        try {
            assets.open("announcements/$language/$key.wav").use { it.readBytes() }
        } catch (missing: IOException) {
            // A clip that is missing or unreadable is reported as absent.
            null
        }

    private companion object {
        /** Clips read in place of a key whose own clip is missing. */
        val STAND_IN_KEYS: Map<String, String> = mapOf("trial_over" to "no_subscription")
    }
}
