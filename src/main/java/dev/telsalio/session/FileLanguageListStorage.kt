/*
 * Saves a list of ServerLanguage id and OCR-model pairs as JSON in one file. read decodes the file
 * into private Document and Entry records and maps them back. It returns null when the file is
 * absent, unreadable or malformed, and logs only the last two cases. write encodes the list the
 * same way, writes it to a sibling .tmp file, moves that over the target atomically and returns
 * whether this succeeded.
 */
package dev.telsalio.session

import dev.telsalio.account.ServerLanguage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Хранение списка языков в JSON-файле.
 */
class FileLanguageListStorage(
    private val file: File,
    private val log: (String) -> Unit = {},
) : LanguageListStorage {

    override fun read(): List<ServerLanguage>? {
        // A missing file means no stored list, so it returns null without logging.
        if (!file.exists()) return null
        return try {
            val document = json.decodeFromString<Document>(file.readText())
            document.languages.map { ServerLanguage(it.id, it.ocrModel) }
        } catch (error: IOException) {
            log("The language list could not be read: ${error.message}")
            null
        } catch (error: SerializationException) {
            log("The language list file is damaged: ${error.message}")
            null
        }
    }

    override fun write(languages: List<ServerLanguage>): Boolean =
        try {
            val document = Document(languages.map { Entry(it.id, it.ocrModel) })
            val staging = File(file.parentFile, "${file.name}.tmp")
            staging.writeText(json.encodeToString(document))
            // Через переименование: если запись прервётся, видимым останется прежний
            // файл, а не его половинка.
            Files.move(
                staging.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
            true
        } catch (error: IOException) {
            // Any IOException returns false without logging. This includes one from writing the
            // staging file, or AtomicMoveNotSupportedException when the file system cannot move
            // atomically.
            false
        }

    @Serializable private class Document(val languages: List<Entry>)
    @Serializable private class Entry(val id: String, val ocrModel: String)

    private companion object {
        val json = Json {
            // Unknown keys are skipped, so a file with extra fields still decodes.
            ignoreUnknownKeys = true
        }
    }
}
