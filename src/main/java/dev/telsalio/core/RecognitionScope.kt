package dev.telsalio.core

/** Whether OCR reads the whole frame or only the captured region. */
enum class RecognitionScope {
    /** Recognize only the region. */
    Region,

    /** Recognize the whole frame. */
    FullFrame,
}
