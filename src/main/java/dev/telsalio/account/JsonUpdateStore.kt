package dev.telsalio.account

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * [UpdateStore] on top of a single JSON document.
 */
internal class JsonUpdateStore(private val file: File) : UpdateStore {

    /**
     * Defaults let a file that lacks a field still decode, with that field read as 0 or false.
     */
    @Serializable
    private class Document(
        val dismissedVersionCode: Int = 0,
        val notifiedVersionCode: Int = 0,
        val wasNotificationPermissionAsked: Boolean = false,
    )

    override fun load(): UpdateMemory {
        if (!file.exists()) return UpdateMemory()
        return try {
            val document = json.decodeFromString(Document.serializer(), file.readText())
            UpdateMemory(
                dismissedVersionCode = document.dismissedVersionCode,
                notifiedVersionCode = document.notifiedVersionCode,
                wasNotificationPermissionAsked = document.wasNotificationPermissionAsked,
            )
        } catch (error: IOException) {
            // Any read or parse failure yields empty memory rather than an exception.
            UpdateMemory()
        } catch (error: SerializationException) {
            UpdateMemory()
        } catch (error: IllegalArgumentException) {
            // Malformed input can also surface as IllegalArgumentException.
            UpdateMemory()
        }
    }

    override fun save(memory: UpdateMemory): Boolean {
        val document = Document(
            dismissedVersionCode = memory.dismissedVersionCode,
            notifiedVersionCode = memory.notifiedVersionCode,
            wasNotificationPermissionAsked = memory.wasNotificationPermissionAsked,
        )
        return try {
            // Atomic replacement: write to a temporary file, sync it to disk and move it over
            // the target, so load() never finds a half-written JSON file.
            val tempFile = File(file.parentFile, file.name + ".tmp")
            tempFile.outputStream().use { out ->
                out.write(json.encodeToString(Document.serializer(), document).toByteArray())
                // Sync before the move, so the renamed file already has its bytes on disk.
                out.fd.sync()
            }
            // Temp file sits in the same directory, so the move stays on one file system. An
            // unsupported atomic move throws an IOException and save returns false.
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
            true
        } catch (error: IOException) {
            false
        }
    }

    private companion object {
        // Unknown fields must not make a stored record unparseable and reset the whole memory.
        val json = Json {
            ignoreUnknownKeys = true
            // Zero and false values are still written, so every saved file holds all three fields.
            encodeDefaults = true
        }
    }
}
