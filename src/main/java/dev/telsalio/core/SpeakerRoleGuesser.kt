package dev.telsalio.core

/** Guesses from its shape whether a speaker name belongs to a main character. */
object SpeakerRoleGuesser {
    /**
     * True when [name] is likely a main character.
     *
     * A word found in the name dictionary makes it main. A word starting with a generic stem
     * ("местн", "прохож") makes it not main. A name of two or more words whose first word has an
     * adjective ending is taken as a description and is not main. Anything else counts as main.
     */
    fun isMain(name: String): Boolean {
        val keys = NameWords.keys(name)
        // The dictionary check runs first, so a known name wins even when another word matches a
        // generic stem.
        if (keys.any { it in NameDictionary.femaleKeys || it in NameDictionary.maleKeys }) return true
        if (keys.any { key -> genericStems.any { stem -> key.startsWith(stem) } }) return false
        // A name that yields no keys counts as main.
        val head = keys.firstOrNull() ?: return true
        // Only the first key's ending is checked, and only for two or more keys, so a single word
        // ending in "ый" is still main.
        return keys.size < 2 || adjectiveEndings.none(head::endsWith)
    }

    // Stems of words for unnamed, generic speakers.
    private val genericStems = listOf(
        "местн", "жител", "бездомн", "прохож", "полицейск", "офицер", "охранник",
        "продав", "водител", "толп", "бандит", "мужчин", "женщин", "девушк", "парен", "парн",
        "старик", "старух", "незнаком", "покупател", "посетител", "турист", "рабоч", "кассир",
        "бармен", "официант", "врач", "медик", "солдат", "диспетчер", "репорт",
    )

    private val adjectiveEndings = listOf("ый", "ий", "ой", "ая", "ые", "ие")
}
