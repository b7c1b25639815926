package dev.telsalio.session

import dev.telsalio.core.OcrModel
import dev.telsalio.core.TextRecognizer

/**
 * Where the reader gets its text recognizer for a given OCR model.
 */
fun interface RecognizerProvider {
    /**
     * The OCR model decides which recognizer the reader receives.
     */
    fun get(model: OcrModel): TextRecognizer
}
