/*
 * Guesses a gender and its source: every name word is checked against both dictionary sets, and
 * only when none matches does the last letter of the first word decide.
 */
package dev.telsalio.core

/**
 * Guesses a speaker's gender from the name. A word found in [NameDictionary] decides; otherwise
 * the first word's ending does: `а`, `я` or `a` reads as female, a consonant or `й` as male. Any
 * other ending, or a name with no words, stays unknown.
 */
object NameGenderGuesser {
    fun guess(name: String): GenderGuess {
        val keys = NameWords.keys(name)
        // All words are checked before any ending, so a dictionary name in the second word still
        // wins over the ending of the first.
        for (key in keys) {
            if (key in NameDictionary.femaleKeys) return GenderGuess(Gender.Female, GenderSource.Dictionary)
            if (key in NameDictionary.maleKeys) return GenderGuess(Gender.Male, GenderSource.Dictionary)
        }
        // The last letter of the first word, skipping trailing digits or marks. With no keys or no
        // letters, the result is unknown.
        val last = keys.firstOrNull()?.lastOrNull { it.isLetter() } ?: return unknown
        return when {
            last in FEMALE_ENDINGS -> GenderGuess(Gender.Female, GenderSource.Ending)
            // Any letter that is not a listed vowel, ь or ъ counts as male, including й, Latin
            // consonants and letters of other scripts: "Глеб" ends in б and reads as male, "Kenji"
            // ends in i and stays unknown.
            last !in VOWELS && last != 'ь' && last != 'ъ' -> GenderGuess(Gender.Male, GenderSource.Ending)
            else -> unknown
        }
    }

    private val unknown = GenderGuess(Gender.Unknown, GenderSource.Unknown)
    private const val FEMALE_ENDINGS = "аяa"
    private const val VOWELS = "аеиоуыэюяaeiouy"
}
