@file:JvmName("TextSimilarityKt")

package dev.telsalio.core

import kotlin.text.CharCategory

/** Text primitives for comparing recognized subtitle lines. Pure functions, no dependencies. */
object TextSimilarity {

    /** Lowercases and strips everything but letters, numbers and single spaces, treating `ё` as `е`. */
    fun normalize(text: String): String {
        val result = StringBuilder()
        // Starting true drops leading whitespace. Punctuation is removed without a space, so "a-b"
        // becomes "ab".
        var lastWasSpace = true
        for (character in text.lowercase()) {
            val mapped = if (character == 'ё') 'е' else character
            if (mapped.isLetter() || mapped.isNumber()) {
                result.append(mapped)
                lastWasSpace = false
            } else if (mapped.isWhitespace() && !lastWasSpace) {
                result.append(' ')
                lastWasSpace = true
            }
        }
        // Drops the one trailing space that whitespace at the end can leave.
        if (result.isNotEmpty() && result.last() == ' ') result.setLength(result.length - 1)
        return result.toString()
    }

    /**
     * The words of [text] that follow [prefix], with original casing kept. Returns [text]
     * unchanged when [prefix] is not a textual prefix, and an empty string when [text] is
     * shorter than [prefix].
     */
    fun tailAfter(text: String, prefix: String): String {
        // Words are added until their normalized length reaches the prefix's. E.g. "Hello, world
        // again" with "hello world" reaches 11 at "world" and returns "again".
        val prefixLength = normalize(prefix).length
        val words = text.trim().split(Regex("\\s+"))
        var accumulated = ""
        for (index in words.indices) {
            accumulated = normalize("$accumulated ${words[index]}")
            if (accumulated.length >= prefixLength) {
                return if (normalize(text).startsWith(normalize(prefix))) {
                    words.drop(index + 1).joinToString(" ")
                } else {
                    text
                }
            }
        }
        return ""
    }

    /** Classic edit distance between two character sequences. */
    fun levenshtein(first: String, second: String): Int {
        // Two-row dynamic programming: O(n * m) time, O(m) memory.
        if (first.isEmpty()) return second.length
        if (second.isEmpty()) return first.length
        var previous = IntArray(second.length + 1) { it }
        for (i in 1..first.length) {
            val current = IntArray(second.length + 1)
            current[0] = i
            for (j in 1..second.length) {
                val substitution = previous[j - 1] + if (first[i - 1] == second[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, substitution)
            }
            previous = current
        }
        return previous[second.length]
    }

    /** Symmetric character similarity in `[0, 1]`. */
    fun similarity(first: String, second: String): Double {
        val a = normalize(first)
        val b = normalize(second)
        val maxLength = maxOf(a.length, b.length)
        // Also 0 when both are empty. The check precedes the division, so maxLength is never zero
        // there.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        return 1.0 - levenshtein(a, b).toDouble() / maxLength
    }

    /** True when [tail] matches the end of [whole] closely enough (spaces ignored). */
    fun isTailOf(tail: String, whole: String, config: EngineConfig = EngineConfig.standard): Boolean {
        val normalizedTail = normalize(tail).replace(" ", "")
        val normalizedWhole = normalize(whole).replace(" ", "")
        // The tail must be strictly shorter than the whole.
        if (normalizedTail.isEmpty() || normalizedTail.length >= normalizedWhole.length) return false
        // Tails with few letters never count, not even on an exact match.
        if (letterCount(normalizedTail) <= config.exactMatchLetterLimit) return false
        val suffix = normalizedWhole.takeLast(normalizedTail.length)
        if (suffix == normalizedTail) return true
        // Compared with the equally long suffix, e.g. tail of 10 with one edit scores 0.9.
        return 1.0 - levenshtein(normalizedTail, suffix).toDouble() / normalizedTail.length >=
            config.similarityThreshold
    }

    /** True when two recognized lines denote the same subtitle line despite OCR noise. */
    fun isSameLine(first: String, second: String, config: EngineConfig = EngineConfig.standard): Boolean {
        val a = normalize(first)
        val b = normalize(second)
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // Short lines pass only on the exact equality checked above.
        if (minOf(letterCount(a), letterCount(b)) <= config.exactMatchLetterLimit) return false
        // One being a prefix of the other counts, whatever the length difference.
        if (a.startsWith(b) || b.startsWith(a)) return true
        return similarity(a, b) >= config.similarityThreshold
    }

    private fun letterCount(text: String): Int = text.count { it.isLetter() }
}

/**
 * Unicode Nd, Nl and No categories, so '½' and 'Ⅻ' count too.
 */
fun Char.isNumber(): Boolean = when (category) {
    CharCategory.DECIMAL_DIGIT_NUMBER, CharCategory.LETTER_NUMBER, CharCategory.OTHER_NUMBER -> true
    else -> false
}
