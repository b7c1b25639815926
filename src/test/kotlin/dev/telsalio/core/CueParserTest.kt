/*
 * Checks CueParser: a leading name label becomes the speaker, while a clock time or a plain period
 * stays in the text; roster names match through lower case and a misread letter and keep the
 * roster spelling; and a row with two labels splits in two.
 */
package dev.telsalio.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CueParserTest {
    @Test
    fun labelsGiveTheSpeakerAndTimesDoNot() {
        assertEquals(ParsedCue("Anna", "Where were you?"), CueParser.parse("«Anna: Where were you?"))
        assertEquals(ParsedCue(null, "Meet at 10:30 sharp"), CueParser.parse("Meet at 10:30 sharp"))
        assertEquals(ParsedCue(null, "Hello. World"), CueParser.parse("Hello. World"))
    }

    @Test
    fun rosterNamesKeepTheirSpellingAndMayEndInAPeriod() {
        val roster = listOf("Анна", "Джейсон")
        assertEquals(ParsedCue("Джейсон", "Пошли."), CueParser.parse("джеисон: Пошли.", roster))
        assertEquals(ParsedCue("Анна", "Стой"), CueParser.parse("Анна. Стой", roster))
    }

    @Test
    fun innerLabelsSplitARow() {
        assertEquals(listOf("Anna: Hi.", "Ben: Yo"), CueParser.splitAtInnerNames("Anna: Hi. Ben:Yo", emptyList()))
    }
}
