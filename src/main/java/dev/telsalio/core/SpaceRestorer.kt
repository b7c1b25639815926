package dev.telsalio.core

import kotlin.math.ln

/**
 * Re-inserts missing spaces into long Cyrillic tokens.
 *
 * A token is split at the single position where the two halves are both known
 * words with the best (lowest) combined rank.
 */
class SpaceRestorer(wordsByRank: List<String>) {

    /**
     * putIfAbsent keeps the first, lowest rank when two list entries normalize to the same word,
     * such as spellings with ё and е.
     */
    private val rankByWord: Map<String, Int> = buildMap {
        wordsByRank.forEachIndexed { index, word ->
            putIfAbsent(normalizeWord(word), index + 1)
        }
    }

    /** Restores spaces in every sufficiently long Cyrillic token of [text]. */
    fun restore(text: String): RestoredText {
        val output = StringBuilder(text.length + 8)
        var changed = false
        var sentenceStart = true
        var index = 0
        while (index < text.length) {
            val character = text[index]
            if (!character.isLetter()) {
                output.append(character)
                // After these marks a capitalized token may still be split; a comma does not start
                // a sentence.
                if (character == '.' || character == '!' || character == '?' || character == '…' || character == ':') {
                    sentenceStart = true
                }
                index++
                continue
            }

            val start = index
            // A hyphen stays inside the token, and isCyrillic then rejects it, so hyphenated
            // tokens are never split.
            while (index < text.length && (text[index].isLetter() || text[index] == '-')) {
                index++
            }
            val token = text.substring(start, index)
            val restored = split(token, sentenceStart)
            if (restored != null) {
                changed = true
            }
            output.append(restored ?: token)
            // Any word token ends the sentence start, while spaces and other non-letters in
            // between leave it set.
            sentenceStart = false
        }
        return RestoredText(output.toString(), changed)
    }

    private fun split(token: String, isSentenceStart: Boolean): String? {
        // Tokens of six characters or fewer are never split.
        if (token.length <= MINIMUM_SPLIT_LENGTH) {
            return null
        }
        // Only all-Cyrillic tokens are split. A capital is allowed only as the
        // first letter, and there only at the start of a sentence.
        if (!token.all(::isCyrillic)) {
            return null
        }
        if (token.first().isUpperCase() && !isSentenceStart) {
            return null
        }
        if (token.drop(1).any { it.isUpperCase() }) {
            return null
        }
        // A token that is itself a known word is left alone.
        val lowercase = normalizeWord(token)
        if (lowercase in rankByWord) {
            return null
        }

        var bestLength = -1
        var bestScore = Double.MAX_VALUE
        for (split in 1 until lowercase.length) {
            val left = lowercase.substring(0, split)
            val right = lowercase.substring(split)
            if (!isAllowedLeft(left)) {
                continue
            }
            if (right.length < MINIMUM_RIGHT_LENGTH) {
                continue
            }
            val leftRank = rankByWord[left] ?: continue
            val rightRank = rankByWord[right] ?: continue
            // Sum of log ranks: the split whose two words are jointly most frequent wins.
            val score = ln(leftRank + 1.0) + ln(rightRank + 1.0)
            // Strict comparison means that on a tied score the shortest left half wins.
            if (score < bestScore) {
                bestScore = score
                bestLength = split
            }
        }
        if (bestLength < 0) {
            return null
        }
        // Slicing the original token keeps its capital and any ё; lowercasing and ё folding do not
        // change its length.
        return token.substring(0, bestLength) + " " + token.substring(bestLength)
    }

    private fun isAllowedLeft(left: String): Boolean =
        // Short left halves must be one of the listed one- or two-letter words.
        when {
            left.length == 1 -> left in ONE_LETTER_WORDS
            left.length >= MINIMUM_LEFT_LENGTH -> true
            else -> left in TWO_LETTER_WORDS
        }

    private fun isCyrillic(character: Char): Boolean =
        character in 'а'..'я' || character in 'А'..'Я' || character == 'ё' || character == 'Ё'

    companion object {
        /** Bundled word list, one word per line, most frequent first. */
        private const val RESOURCE = "ru-words.txt"

        private const val MINIMUM_SPLIT_LENGTH = 6
        private const val MINIMUM_LEFT_LENGTH = 3
        private const val MINIMUM_RIGHT_LENGTH = 3

        private val ONE_LETTER_WORDS = setOf("в", "с", "к", "у", "о", "и", "а")

        private val TWO_LETTER_WORDS = setOf(
            "не", "на", "по", "за", "из", "от", "до", "во", "со", "ко", "об", "ни", "но", "ну", "да", "бы", "же", "ли",
        )

        /** The standard word-spacing restorer, backed by the bundled word list. */
        val standard: SpaceRestorer by lazy {
            // A missing resource gives an empty list, so no token is ever split and restore
            // reports no change.
            val words = SpaceRestorer::class.java.getResourceAsStream(RESOURCE)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readLines().filter(String::isNotBlank)
            } ?: emptyList()
            SpaceRestorer(words)
        }

        /**
         * Folding ё to е lets tokens and list words match whichever spelling either uses.
         */
        private fun normalizeWord(word: String): String = word.lowercase().replace('ё', 'е')
    }
}
