/*
 * Persists AppSettings as one versioned JSON document in a single file. load treats a missing file
 * as defaults. It maps read errors, malformed JSON and any other schema version to Unreadable
 * instead of throwing. save copies the settings into the private SettingsDocument with the version
 * stamp and turns any IOException into Failed. Both directions copy the same six fields by hand,
 * so a new setting has to be added to load, save and SettingsDocument together.
 */
package dev.telsalio.session

import dev.telsalio.core.AppSettings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class JsonSettingsStore(private val file: File) : SettingsStore {
    override fun load(): SettingsLoadResult {
        // A missing file counts as a first run, not an error.
        if (!file.exists()) return SettingsLoadResult.Loaded(AppSettings())

        val document = try {
            json.decodeFromString(SettingsDocument.serializer(), file.readText())
        } catch (_: IOException) {
            return SettingsLoadResult.Unreadable
        } catch (_: SerializationException) {
            return SettingsLoadResult.Unreadable
        } catch (_: IllegalArgumentException) {
            return SettingsLoadResult.Unreadable
        }

        // A document stamped with any version other than 1, for example 2, is rejected whole
        // rather than partly read.
        if (document.schemaVersion != SCHEMA_VERSION) return SettingsLoadResult.Unreadable

        return SettingsLoadResult.Loaded(
            AppSettings(
                volume = document.volume,
                rateMultiplier = document.rateMultiplier,
                narratorEnabled = document.narratorEnabled,
                smartTempoEnabled = document.smartTempoEnabled,
                geminiEnabled = document.geminiEnabled,
                voiceSecondsPerCharacter = document.voiceSecondsPerCharacter,
            ),
        )
    }

    override fun save(settings: AppSettings): SaveResult {
        val document = SettingsDocument(
            schemaVersion = SCHEMA_VERSION,
            volume = settings.volume,
            rateMultiplier = settings.rateMultiplier,
            narratorEnabled = settings.narratorEnabled,
            smartTempoEnabled = settings.smartTempoEnabled,
            geminiEnabled = settings.geminiEnabled,
            voiceSecondsPerCharacter = settings.voiceSecondsPerCharacter,
        )

        return try {
            // Write to a synced temporary file first, then move it over the real one atomically.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(temporary).use {
                it.write(json.encodeToString(SettingsDocument.serializer(), document).toByteArray(Charsets.UTF_8))
                // Syncing before the move forces the bytes to disk, so the file that gets renamed
                // over the target already holds the full document.
                it.fd.sync()
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
            SaveResult.Saved
        } catch (error: IOException) {
            // An exception without a message falls back to this fixed text.
            SaveResult.Failed(error.message ?: "The settings file could not be written")
        }
    }

    /**
     * The empty-map default lets a document without voiceSecondsPerCharacter still decode.
     */
    @Serializable
    private class SettingsDocument(
        val schemaVersion: Int,
        val volume: Double,
        val rateMultiplier: Double,
        val narratorEnabled: Boolean,
        val smartTempoEnabled: Boolean,
        val geminiEnabled: Boolean,
        val voiceSecondsPerCharacter: Map<String, Double> = emptyMap(),
    )

    private companion object {
        const val SCHEMA_VERSION = 1
        /**
         * encodeDefaults writes voiceSecondsPerCharacter even when it is still the empty default
         * map.
         */
        val json = Json { encodeDefaults = true }
    }
}
