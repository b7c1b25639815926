/*
 * Checks NameGenderGuesser and NameMatcher. For NameGenderGuesser, a listed name decides gender
 * even behind a title, in capitals or with a colon; an ending decides otherwise, and anything else
 * is Unknown. NameMatcher allows small misreads but never picks one of two characters that both
 * fit.
 */
package dev.telsalio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NameGenderGuesserTest {
    @Test
    fun dictionaryThenEnding() {
        assertEquals(GenderGuess(Gender.Female, GenderSource.Dictionary), NameGenderGuesser.guess("АННА:"))
        // Listed male names win over their female-looking ending.
        assertEquals(GenderGuess(Gender.Male, GenderSource.Dictionary), NameGenderGuesser.guess("Никита"))
        assertEquals(GenderGuess(Gender.Male, GenderSource.Dictionary), NameGenderGuesser.guess("Офицер Джейсон"))
        assertEquals(GenderGuess(Gender.Female, GenderSource.Ending), NameGenderGuesser.guess("Зарина"))
        assertEquals(GenderGuess(Gender.Male, GenderSource.Ending), NameGenderGuesser.guess("Борислав"))
        assertEquals(GenderGuess(Gender.Unknown, GenderSource.Unknown), NameGenderGuesser.guess("Рене"))
        assertEquals(GenderGuess(Gender.Unknown, GenderSource.Unknown), NameGenderGuesser.guess("???"))
    }

    @Test
    fun namesToleratePerLengthMisreadsAndNeverMergeTwoCharacters() {
        assertTrue(NameMatcher.isSameName("Джейсон", "джеисон"))
        // One changed letter is too many for a three-letter name.
        assertFalse(NameMatcher.isSameName("Бен", "Бет"))
        fun character(id: String, name: String) =
            GameCharacter(id, name, Gender.Female, GenderSource.Ending, VoiceChoice.Auto, 0, 0.0, 1.0, false, true)
        val cast = listOf(character("1", "Мария"), character("2", "Марина"))
        assertEquals("1", NameMatcher.match("мария", cast))
        // Мариа is one edit from both Мария and Марина, so it matches neither.
        assertNull(NameMatcher.match("Мариа", cast))
    }
}
