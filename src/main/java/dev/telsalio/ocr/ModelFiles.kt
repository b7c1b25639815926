package dev.telsalio.ocr

import dev.telsalio.core.OcrModel
import java.security.MessageDigest
import java.util.Locale

/**
 * The models a recognizer is built from, each validated against the checksum list as it is loaded.
 */
class ModelFiles(
    val detector: ByteArray,
    val recognizer: ByteArray,
    alphabet: List<String>,
) {
    /**
     * The recognizer's classes: the CTC blank first, then the dictionary characters, then a space.
     */
    val alphabet: List<String> =
        alphabet

    companion object {
        /** Where the model resources live, relative to the classpath root. */
        private const val RESOURCE_FOLDER = "ocr-models/"

        const val CHECKSUM_FILE = "models.sha256"
        const val DETECTOR_FILE = "text_det.onnx"
        const val RECOGNIZER_FILE = "languages_eslav_rec.onnx"
        const val DICTIONARY_FILE = "languages_eslav_dict.txt"
        const val LATIN_RECOGNIZER_FILE = "languages_latin_rec.onnx"
        const val LATIN_DICTIONARY_FILE = "languages_latin_dict.txt"

        /** Loads the East Slavic models from the bundled resources. */
        fun load(): ModelFiles = load(OcrModel.Eslav)

        /** Loads the given model from the bundled resources. */
        fun load(model: OcrModel): ModelFiles = load(source = classpathSource(), model = model)

        private fun recognizerFile(model: OcrModel): String =
            when (model) {
                OcrModel.Eslav -> RECOGNIZER_FILE
                OcrModel.Latin -> LATIN_RECOGNIZER_FILE
            }

        private fun dictionaryFile(model: OcrModel): String =
            when (model) {
                OcrModel.Eslav -> DICTIONARY_FILE
                OcrModel.Latin -> LATIN_DICTIONARY_FILE
            }

        internal fun alphabetFrom(dictionary: ByteArray): List<String> {
            val characters = String(dictionary, Charsets.UTF_8).split("\n").toMutableList()
            // A trailing newline in the source yields one final empty entry, which is not a character.
            if (characters.isNotEmpty() && characters.last().isEmpty()) {
                characters.removeAt(characters.size - 1)
            }
            return listOf("blank") + characters.map { it.trimEnd('\r') } + " "
        }

        /** Reads model files from the resource folder on the classpath. */
        private fun classpathSource(): ModelSource {
            val loader = ModelFiles::class.java.classLoader
            return ModelSource { name ->
                loader?.getResourceAsStream("$RESOURCE_FOLDER$name")?.use { stream -> stream.readBytes() }
            }
        }

        /**
         * Loads and verifies the detector, recognizer and dictionary from an arbitrary source.
         */
        fun load(
            source: ModelSource,
            model: OcrModel = OcrModel.Eslav,
        ): ModelFiles {
            val checksums = parseChecksums(source)
            return ModelFiles(
                detector = readChecked(source, checksums, DETECTOR_FILE),
                recognizer = readChecked(source, checksums, recognizerFile(model)),
                alphabet = alphabetFrom(readChecked(source, checksums, dictionaryFile(model))),
            )
        }

        /** The checksum list itself is untrusted input: parse it strictly or refuse outright. */
        private fun parseChecksums(source: ModelSource): Map<String, String> {
            val listing =
                source.read(CHECKSUM_FILE)
                    ?: throw OcrFailure.MissingModelFile(CHECKSUM_FILE)
            val checksums = mutableMapOf<String, String>()
            for (line in String(listing, Charsets.UTF_8).lines()) {
                if (line.isNotBlank()) {
                    val parts = line.trim().split(Regex("\\s+"), limit = 2)
                    if (parts.size != 2) {
                        throw OcrFailure.ChecksumListInvalid(line)
                    }
                    checksums[parts[1].trimStart('*')] = parts[0].lowercase(Locale.ROOT)
                }
            }
            return checksums
        }

        private fun readChecked(
            source: ModelSource,
            checksums: Map<String, String>,
            name: String,
        ): ByteArray {
            val expected =
                checksums[name]
                    ?: throw OcrFailure.ChecksumListInvalid("no checksum for $name")
            val bytes =
                source.read(name)
                    ?: throw OcrFailure.MissingModelFile(name)
            if (sha256Hex(bytes) != expected) {
                throw OcrFailure.ChecksumMismatch(name)
            }
            return bytes
        }

        private fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
