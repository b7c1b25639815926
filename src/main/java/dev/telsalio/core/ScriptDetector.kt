package dev.telsalio.core

/** Identifies the script of a line of OCR text. */
object ScriptDetector {
    /** The script of [text]: Cyrillic wins by a count of alphabetic characters, otherwise Latin. */
    fun detect(text: String): TextScript {
        var cyrillic = 0
        var latin = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Step by code point so a surrogate pair is read as one character, not two halves.
            i += Character.charCount(cp)
            // Digits, spaces and punctuation never vote, so "OK 123" counts two Latin letters.
            if (!Character.isAlphabetic(cp)) continue
            when (cp) {
                // Majority vote, ties going to Latin.
                in 0x0400..0x052F -> cyrillic++
                in 0x0041..0x005A, in 0x0061..0x007A, in 0x00C0..0x024F -> latin++
            }
        }
        return if (cyrillic > latin) TextScript.Cyrillic else TextScript.Latin
    }
}
