/*
 * Defines the closed set of OCR errors, each a RecognitionFailure whose message names the file,
 * reason or counts involved; only InferenceFailed keeps an underlying cause.
 */
package dev.telsalio.ocr

import dev.telsalio.core.RecognitionFailure

/** Failures raised by the OCR stack. */
sealed class OcrFailure(message: String, cause: Throwable? = null) : RecognitionFailure(message, cause) {
    class MissingModelFile(val fileName: String) : OcrFailure("Model file is missing: $fileName")
    class ChecksumListInvalid(val reason: String) : OcrFailure("Model checksum list is not valid: $reason")
    class ChecksumMismatch(val fileName: String) : OcrFailure("Model file does not match its checksum: $fileName")
    class AlphabetMismatch(val modelClassCount: Int, val alphabetSize: Int) :
        OcrFailure("Recognizer has $modelClassCount classes but the alphabet has $alphabetSize")
    /**
     * The cause's message is placed into the text as is, so a cause with no message shows the word
     * null.
     */
    class InferenceFailed(cause: Throwable) : OcrFailure("The model could not run: ${cause.message}", cause)
}
