/*
 * Checks ModelFiles.load and CtcDecoder. The loader accepts a checksum listing in either sha256sum
 * form, builds the alphabet from the dictionary, and refuses a file whose bytes changed, naming
 * that file. The decoder merges repeated steps, drops blanks, and refuses an alphabet shorter than
 * the scores' width.
 */
package dev.telsalio.ocr

import dev.telsalio.core.OcrModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.MessageDigest

class ModelRulesTest {
    @Test
    fun checksumListAcceptsTheListedFilesAndRefusesAChangedOne() {
        val files = mutableMapOf(
            ModelFiles.DETECTOR_FILE to byteArrayOf(1, 2),
            ModelFiles.LATIN_RECOGNIZER_FILE to byteArrayOf(3),
            ModelFiles.LATIN_DICTIONARY_FILE to "a\r\n:\n".toByteArray(),
        )
        // Both sha256sum forms: text mode "hash  name" and binary mode "hash *name".
        val listing = files.entries.joinToString("\n") { (name, bytes) ->
            val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
            if (name == ModelFiles.DETECTOR_FILE) "$hex *$name" else "$hex  $name"
        }.toByteArray()
        // Files are read from the map on each load, so the change below is seen by the second
        // load.
        val source = ModelSource { name -> if (name == ModelFiles.CHECKSUM_FILE) listing else files[name] }

        // The dictionary's CRLF and LF lines give a and :, with blank first and a space last.
        assertEquals(listOf("blank", "a", ":", " "), ModelFiles.load(source, OcrModel.Latin).alphabet)
        files[ModelFiles.LATIN_RECOGNIZER_FILE] = byteArrayOf(4)
        val failure = assertThrows(OcrFailure.ChecksumMismatch::class.java) { ModelFiles.load(source, OcrModel.Latin) }
        assertEquals(ModelFiles.LATIN_RECOGNIZER_FILE, failure.fileName)
    }

    @Test
    fun ctcCollapsesRepeatsAndFindsTheSeparator() {
        val alphabet = listOf("blank", "a", ":")
        // Steps a, a, blank, a, ':' as probabilities.
        val steps = listOf(1, 1, 0, 1, 2)
        val scores = steps.flatMap { best -> List(3) { if (it == best) 0.9f else 0.05f } }.toFloatArray()

        val result = CtcDecoder.decode(scores, steps.size, 3, alphabet)

        // The first two a steps merge into one, and the blank between lets the third a count,
        // giving aa:.
        assertEquals("aa:", result.text)
        assertEquals(0.9, result.confidence, 1e-6)
        assertEquals(1.0, result.separatorFraction!!, 1e-9)
        assertThrows(OcrFailure.AlphabetMismatch::class.java) { CtcDecoder.decode(scores, steps.size, 3, alphabet.take(2)) }
    }
}
