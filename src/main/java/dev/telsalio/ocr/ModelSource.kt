package dev.telsalio.ocr

/** Supplies the raw bytes of a named model file, or null when the file is missing. */
fun interface ModelSource {
    fun read(fileName: String): ByteArray?
}
