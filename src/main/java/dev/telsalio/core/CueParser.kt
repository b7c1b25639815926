/*
 * Turns a row into an optional speaker and its spoken text by trying, in order: a roster label, a
 * colon or semicolon label, a period label that must match the roster, a stripped unnamed label,
 * and finally a bare leading roster name. Helpers strip a matched label, test for a label, and cut
 * a run-on row at inner labels so each piece can be parsed separately. Name checks share one shape
 * rule: an uppercase first letter, length and word limits from EngineConfig, and only letters,
 * spaces, hyphens and apostrophes.
 */
package dev.telsalio.core

/**
 * Splits raw table rows into a speaker cue and spoken text.
 *
 * It uses explicit labels, a supplied roster of names, and conservative capitalized labels.
 */
object CueParser {
    /**
     * knownLabel and leadingLabelRemainder ignore any separator found past this index.
     */
    private const val LABEL_SEARCH_LIMIT = 30
    /**
     * If one of these is the last non-space character before a candidate name, the name counts as
     * starting a sentence.
     */
    private const val SENTENCE_ENDINGS = ".!?…»”\")"

    fun parse(rowText: String, config: EngineConfig = EngineConfig.standard): ParsedCue {
        return parse(rowText, emptyList(), config)
    }

    /**
     * @param knownNames Roster/supplied speaker names.
     */
    fun parse(rowText: String, knownNames: List<String>, config: EngineConfig = EngineConfig.standard): ParsedCue {
        val row = rowText.trim()
        // With labels turned off, the trimmed row is returned whole.
        if (config.speakerLabel == SpeakerLabel.None) {
            return ParsedCue(speaker = null, text = row)
        }

        // Real extractions put quotes, brackets, and similar marks before a Name:.
        val candidate = row.dropWhile { isLeadingMark(it) }
        // Roster labels are tried first, so the speaker returned is the roster spelling rather
        // than the text as written.
        if (knownNames.isNotEmpty()) {
            knownLabel(candidate, knownNames, config)?.let { return it }
        }

        // Any valid capitalized name is accepted even if it is not in the roster; for example,
        // "Ivan: hello" gives speaker "Ivan" and text "hello".
        split(candidate, setOf(':', ';'), knownNames = null, config = config)?.let { return it }

        if (knownNames.isNotEmpty()) {
            // A period counts as a separator only before a roster name, since ordinary sentences
            // also end with periods.
            split(candidate, setOf('.'), knownNames, config)?.let { return it }
        }
        // Strips a label-like prefix that failed the earlier checks, so it is not spoken. For
        // example, "Ivan:hello" fails split because no space follows the colon, and it yields no
        // speaker and text "hello".
        leadingLabelRemainder(candidate, config)?.let {
            return ParsedCue(speaker = null, text = it)
        }
        if (knownNames.isNotEmpty()) {
            // Handles a row that simply begins with a roster name and has no separator, such as
            // "Anna hello".
            startingKnownName(candidate, knownNames, config)?.let { return it }
        }
        // Nothing matched, so the trimmed row, including any leading marks, becomes the text.
        return ParsedCue(speaker = null, text = row)
    }

    /**
     * Removes only a leading label whose name matches [speaker].
     */
    fun removingName(speaker: String, text: String, config: EngineConfig = EngineConfig.standard): String {
        val row = text.trim()
        val candidate = row.dropWhile { isLeadingMark(it) }
        // Only the first of these four characters is tested as the label end.
        val separator = candidate.indexOfFirst { it == ':' || it == ';' || it == '.' || it == ',' }
        if (separator >= 0) {
            val prefix = candidate.substring(0, separator).trim()
            // When the prefix is a different name, the original untrimmed text is returned
            // unchanged.
            if (!NameMatcher.isSameName(prefix, speaker, config)) return text
            return candidate.substring(separator + 1).trim()
        }
        return text
    }

    fun startsWithLabel(text: String, config: EngineConfig = EngineConfig.standard): Boolean {
        if (config.speakerLabel == SpeakerLabel.None) return false
        val row = text.trim()
        val candidate = row.dropWhile { isLeadingMark(it) }
        val separator = candidate.indexOfFirst { it == ':' || it == ';' }
        // A separator at index 0 means the name is empty.
        if (separator <= 0) return false

        val afterSeparator = candidate.getOrNull(separator + 1)
        // The separator must be followed by the end of text, a space or a letter, so a row like
        // "Ivan:)" is rejected.
        if (afterSeparator != null && !afterSeparator.isWhitespace() && !afterSeparator.isLetter()) return false

        return isValidName(candidate.substring(0, separator).trim(), config)
    }

    fun splitAtInnerNames(text: String, knownNames: List<String>, config: EngineConfig = EngineConfig.standard): List<String> {
        // With labels off, the result is one trimmed piece, or no pieces if the text is blank.
        if (config.speakerLabel == SpeakerLabel.None) return listOf(text.trim()).filter(String::isNotEmpty)

        val result = mutableListOf<String>()
        var start = 0
        var searchFrom = 0
        // Visits each ':' or ';' from left to right. start marks where the current piece begins,
        // and a cut happens only where a label begins after it. Example: for "Hello. Ivan: hi",
        // the cut is at 7, giving "Hello." and "Ivan: hi".
        while (true) {
            val colon = text.indexOfFirst(searchFrom) { it == ':' || it == ';' }
            if (colon < 0) break

            searchFrom = colon + 1
            val labelStart = innerLabelStart(text, colon, start, knownNames, config)
            if (labelStart != null && labelStart > start) {
                result += text.substring(start, labelStart)
                start = labelStart
            }
        }
        result += text.substring(start)
        // Pieces are trimmed and blanks dropped, and a label glued to its speech gets a space
        // added.
        return result.map(String::trim).filter(String::isNotEmpty).map { withSpaceAfterLabel(it, config) }
    }

    fun canonicalName(name: String, knownNames: List<String>): String {
        val normalized = NameMatcher.key(name)
        // Returns the first roster entry with the same NameMatcher key, or the name as given when
        // none matches.
        return knownNames.firstOrNull { NameMatcher.key(it) == normalized } ?: name
    }

    private fun leadingLabelRemainder(candidate: String, config: EngineConfig): String? {
        val separator = candidate.indexOfFirst { it == ':' || it == ';' }
        if (separator <= 0 || separator > LABEL_SEARCH_LIMIT) return null

        val afterSeparator = candidate.getOrNull(separator + 1)
        if (afterSeparator != null && !afterSeparator.isWhitespace() && !afterSeparator.isLetter()) return null

        val name = candidate.substring(0, separator).trim()
        val words = name.split(Regex("\\s+")).count(String::isNotEmpty)
        // Unlike isValidName, this step needs no capital first letter and no length cap, so
        // lowercase labels are still stripped.
        if (words !in 1..config.nameMaximumWords || !name.any(Char::isLetter)) return null
        if (!name.all(::isNameCharacter)) return null
        return candidate.substring(separator + 1).trim()
    }

    private fun startingKnownName(candidate: String, knownNames: List<String>, config: EngineConfig): ParsedCue? {
        // Records the end offset of each whitespace-separated word.
        val wordEnds = Regex("\\S+").findAll(candidate).map { it.range.last + 1 }.toList()
        // lastIndex leaves at least one word after the label. A single-word row gives 0, so the
        // loop does not run.
        val maxWords = minOf(wordEnds.lastIndex, config.nameMaximumWords)
        // Tries the longest label first, so a two-word roster name wins over its first word alone.
        for (words in maxWords downTo 1) {
            val labelEnd = wordEnds[words - 1]
            val label = candidate.substring(0, labelEnd)
            // A label with punctuation in it, such as "Anna,", is skipped at this length.
            if (label.any { !isNameCharacter(it) }) continue
            val speaker = knownNames.firstOrNull { NameMatcher.key(it) == NameMatcher.key(label) } ?: continue
            val text = candidate.substring(labelEnd).trim()
            // A match followed by no letters is skipped, so a lone name is not taken as a cue.
            if (text.any(Char::isLetter)) return ParsedCue(speaker, text)
        }
        return null
    }

    private fun knownLabel(candidate: String, knownNames: List<String>, config: EngineConfig): ParsedCue? {
        val separator = candidate.indexOfFirst { it == ':' || it == ';' }
        if (separator <= 0 || separator > LABEL_SEARCH_LIMIT) return null

        val label = candidate.substring(0, separator).trim()
        // Returns the roster spelling, and the spoken text may be empty.
        val canonical = knownNames.firstOrNull { NameMatcher.isSameName(label, it, config) } ?: return null
        val spoken = candidate.substring(separator + 1).trim()
        return ParsedCue(canonical, spoken)
    }

    /**
     * Works like the standard indexOfFirst but starts scanning at from, and returns -1 when
     * nothing matches.
     */
    private fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int {
        for (index in from until length) {
            if (predicate(this[index])) return index
        }
        return -1
    }

    private fun withSpaceAfterLabel(piece: String, config: EngineConfig): String {
        val colon = piece.indexOfFirst { it == ':' || it == ';' }
        // Changes only a label glued directly to a letter; for example, "Ivan:hi" becomes "Ivan:
        // hi".
        if (colon <= 0 || !piece.getOrElse(colon + 1) { ' ' }.isLetter()) return piece

        // Leading marks are dropped only for the name check, and the returned piece keeps them.
        val name = piece.substring(0, colon).dropWhile { isLeadingMark(it) }.trim()
        if (!isValidName(name, config)) return piece

        return piece.substring(0, colon + 1) + " " + piece.substring(colon + 1)
    }

    private fun innerLabelStart(
        text: String,
        colon: Int,
        lowerBound: Int,
        knownNames: List<String>,
        config: EngineConfig,
    ): Int? {
        val afterColon = text.getOrNull(colon + 1)
        if (afterColon != null && !afterColon.isWhitespace() && !afterColon.isLetter()) return null

        // Walk back over name characters, but never past the previous piece.
        var characterStart = colon
        // lowerBound keeps the walk inside the current piece, so a label never reaches into text
        // that was already cut off.
        while (characterStart > lowerBound && isNameCharacter(text[characterStart - 1])) {
            characterStart--
        }
        val wordStarts = Regex("\\S+").findAll(text.substring(characterStart, colon))
            .map { characterStart + it.range.first }
            .toList()

        // Tries the longest run of words ending at the colon first, capped by nameMaximumWords,
        // then shorter runs down to one word.
        for (words in minOf(wordStarts.size, config.nameMaximumWords) downTo 1) {
            val labelStart = wordStarts[wordStarts.size - words]
            val label = text.substring(labelStart, colon)
            if (!isValidName(label, config)) continue
            // A label is cut out only if it matches the roster or follows a sentence ending or the
            // start of the piece, so a capitalized word in mid-sentence before a colon stays in
            // place.
            if (knownNames.any { NameMatcher.isSameName(label, it, config) } || startsSentence(text, labelStart, lowerBound)) {
                return labelStart
            }
        }
        return null
    }

    private fun isNameCharacter(character: Char): Boolean =
        character.isLetter() || character.isWhitespace() || character == '-' || character == '\'' || character == '’'

    private fun startsSentence(text: String, start: Int, lowerBound: Int): Boolean {
        // Looks back only within the current piece. An empty stretch before the name counts as the
        // start of a sentence.
        val previous = text.substring(lowerBound, start).trimEnd().lastOrNull()
        return previous == null || previous in SENTENCE_ENDINGS
    }

    /**
     * Any Unicode punctuation, symbol or whitespace character counts as a leading mark and is
     * stripped before looking for a label.
     */
    private fun isLeadingMark(character: Char): Boolean =
        character.isPunctuation() || character.isSymbol() || character.isWhitespace()

    private fun split(
        text: String,
        separators: Set<Char>,
        knownNames: List<String>?,
        config: EngineConfig,
    ): ParsedCue? {
        // Only the first separator in the set is considered, and later ones are never tried.
        val separator = text.indexOfFirst { it in separators }
        if (separator < 0) return null

        val afterSeparator = text.substring(separator + 1)
        // A separator must be followed by whitespace or the end of text, so "Ivan:hello" fails
        // here.
        val startsSpeech = afterSeparator.isEmpty() || afterSeparator.first().isWhitespace()

        val maybeName = text.substring(0, separator).trim()
        if (!startsSpeech || !isValidName(maybeName, config)) return null
        // A null knownNames accepts any valid name, while a list requires a match. Either way the
        // name is returned as written, not in roster spelling.
        if (knownNames != null && knownNames.none { NameMatcher.isSameName(maybeName, it, config) }) return null

        val spoken = afterSeparator.trim()
        return ParsedCue(speaker = maybeName, text = spoken)
    }

    private fun isValidName(name: String, config: EngineConfig): Boolean {
        // An empty name fails here because firstOrNull returns null.
        if (name.firstOrNull()?.isUpperCase() != true) return false
        if (name.length > config.nameMaximumLength) return false
        val words = name.split(Regex("\\s+")).count(String::isNotEmpty)
        if (words !in 1..config.nameMaximumWords) return false
        return name.all { it.isLetter() || it.isWhitespace() || it == '-' || it == '\'' || it == '’' }
    }
}

/**
 * Covers every Unicode punctuation category, including connectors, dashes, brackets and quotes.
 */
internal fun Char.isPunctuation(): Boolean =
    when (category) {
        CharCategory.CONNECTOR_PUNCTUATION,
        CharCategory.DASH_PUNCTUATION,
        CharCategory.START_PUNCTUATION,
        CharCategory.END_PUNCTUATION,
        CharCategory.INITIAL_QUOTE_PUNCTUATION,
        CharCategory.FINAL_QUOTE_PUNCTUATION,
        CharCategory.OTHER_PUNCTUATION,
        -> true
        else -> false
    }

/**
 * Covers the four Unicode symbol categories.
 */
internal fun Char.isSymbol(): Boolean =
    when (category) {
        CharCategory.MATH_SYMBOL,
        CharCategory.CURRENCY_SYMBOL,
        CharCategory.MODIFIER_SYMBOL,
        CharCategory.OTHER_SYMBOL,
        -> true
        else -> false
    }
