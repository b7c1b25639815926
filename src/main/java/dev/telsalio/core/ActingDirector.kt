/*
 * Splits a subtitle line into the words to synthesize and a style string. transcript removes each
 * bracketed or starred direction. style returns those directions joined with commas, or, when
 * there are none, a shouting style for a line in capitals.
 */
package dev.telsalio.core

/**
 * Decides what a subtitle line's voice says and how. A stage direction in brackets or between
 * asterisks, such as "(шёпотом)" or "[laughs]", is acted, not read: it leaves the transcript and
 * becomes the line's style. A line written wholly in capitals of its language's script is shouted.
 */
object ActingDirector {
    /**
     * Matches one opening (, [ or * up to the next ), ] or *, with no bracket or star in between.
     * The pair need not match, so "(quiet]" also counts. Group 1 is the inner text.
     */
    private val DIRECTION = Regex("""[(\[*]([^()\[\]*]*)[)\]*]""")
    private val SPACES = Regex("\\s+")
    private const val SHOUTING = "shouting"
    private const val SHOUT_MINIMUM_LETTERS = 4

    /** The words to speak: the line without its stage directions, on single spaces. */
    fun transcript(text: String): String = text.replace(DIRECTION, " ").replace(SPACES, " ").trim()

    /** The line's own delivery style, or null when it asks for none. */
    fun style(text: String, language: VoiceLanguage): String? {
        // Empty directions such as "()" are dropped: "[laughs] (sad) hi" gives "laughs, sad".
        val directions = DIRECTION.findAll(text).map { it.groupValues[1].trim() }.filter(String::isNotEmpty).toList()
        if (directions.isNotEmpty()) return directions.joinToString(", ")
        // Only letters of the language's script count, so a Latin name in a Russian line decides nothing.
        val letters = transcript(text).filter { it.isLetter() && ScriptDetector.detect(it.toString()) == language.script }
        // Five capital letters of the line's script, as in "HELLO", give shouting. "OK" has only
        // two letters and gives null.
        return if (letters.length >= SHOUT_MINIMUM_LETTERS && letters.all(Char::isUpperCase)) SHOUTING else null
    }
}
