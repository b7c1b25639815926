/*
 * Decides whether two OCR-read names are the same: both are normalized, their Levenshtein distance
 * is measured, and 0, 1 or 2 edits are allowed depending on the shorter name's letter count. match
 * applies this to a character list and returns an id only when one character is strictly closest.
 */
package dev.telsalio.core

/**
 * Compares speaker names as OCR reads them. Names compare by [key], and a longer name tolerates
 * more misread letters: under [EngineConfig.nameExactBelowLetters] letters none, from
 * [EngineConfig.nameTwoEditsFromLetters] on two, one in between.
 */
object NameMatcher {
    /** The comparable form of a name: lowercase letters and digits, single spaces, `ё` as `е`. */
    fun key(name: String): String = TextSimilarity.normalize(name)

    /** The edit distance between the two names' keys, or null when they are not the same name. */
    fun distance(first: String, second: String, config: EngineConfig = EngineConfig.standard): Int? {
        val a = key(first)
        val b = key(second)
        // An empty key never matches, not even another empty one.
        if (a.isEmpty() || b.isEmpty()) return null
        // The shorter name sets the allowance, so a short name never absorbs a longer one.
        val letters = minOf(a.count(Char::isLetter), b.count(Char::isLetter))
        val allowed = when {
            letters < config.nameExactBelowLetters -> 0
            letters >= config.nameTwoEditsFromLetters -> 2
            else -> 1
        }
        // Both keys are already normalized, so a difference of case or ё against е costs no edits.
        val distance = TextSimilarity.levenshtein(a, b)
        return if (distance <= allowed) distance else null
    }

    fun isSameName(first: String, second: String, config: EngineConfig = EngineConfig.standard): Boolean =
        distance(first, second, config) != null

    /**
     * The id of the character named [name]: the closest match, and only when no other character
     * is as close, so two characters are never merged.
     */
    fun match(name: String, characters: List<GameCharacter>, config: EngineConfig = EngineConfig.standard): String? {
        // Characters beyond their allowance are dropped before ranking.
        val scored = characters.mapNotNull { character -> distance(name, character.name, config)?.let { character to it } }
        // No character within its allowance gives null.
        val best = scored.minOfOrNull { it.second } ?: return null
        // If two characters are both at the best distance, say 1 each, the result is null rather
        // than a guess. A single character at the best distance gives its id.
        return scored.singleOrNull { it.second == best }?.first?.id
    }
}
