/*
 * Holds two fixed sets of lowercase name keys, female and male, that the gender guesser checks
 * before it falls back to a name's ending.
 */
package dev.telsalio.core

/**
 * Given names whose gender is known, as [NameWords] keys, in Russian and in Latin spelling.
 * Male names that end like female ones (Никита, Илья) are listed so the ending rule never sees them.
 */
object NameDictionary {
    /**
     * Also lists female names that the ending rule would miss or read as male, such as кейт (ends
     * in т), любовь (ends in ь) and люси (ends in и). Keys are written with е for ё, so they only
     * match keys in that form.
     */
    val femaleKeys: Set<String> = setOf(
        "анна", "мария", "елена", "ольга", "наталья", "татьяна", "ирина", "светлана", "екатерина",
        "юлия", "анастасия", "дарья", "алина", "ксения", "вера", "надежда", "любовь", "софия", "полина",
        "виктория", "кристина", "марина", "алиса", "ева", "лиза", "катя", "маша", "таня", "оля", "аня",
        "люси", "лючия", "лусия", "джессика", "дженнифер", "эми", "эмили", "кейт", "бри", "нэнси",
        "рэйчел", "мишель", "николь", "сара", "линда", "элис", "грейс", "хлоя", "руби", "кэрол",
        "anna", "maria", "lucia", "jessica", "jennifer", "amy", "emily", "kate", "nancy", "rachel",
        "michelle", "nicole", "sarah", "linda", "alice", "grace", "chloe", "ruby", "carol", "elena",
    )

    /**
     * Names such as никита, илья and миша end in а or я and would read as female by ending.
     * Listing them decides male first. A key put in both sets would read as female, because the
     * female set is checked first.
     */
    val maleKeys: Set<String> = setOf(
        "иван", "алексей", "дмитрий", "сергей", "андрей", "михаил", "николай", "павел", "петр",
        "владимир", "александр", "артем", "максим", "егор", "олег", "игорь", "виктор", "борис",
        "никита", "илья", "миша", "дима", "ваня", "федя", "коля", "петя", "паша", "гоша", "леша", "кузьма",
        "джейсон", "джон", "джек", "майк", "майкл", "марк", "кэл", "томми", "карл", "фрэнк", "тревор",
        "рэй", "дэнни", "джо", "люк", "пабло", "марко", "луис", "карлос", "хосе", "тони", "билли",
        "jason", "john", "jack", "mike", "michael", "mark", "cal", "tommy", "carl", "frank", "trevor",
        "ray", "danny", "joe", "luke", "pablo", "marco", "luis", "carlos", "jose", "tony", "billy",
    )
}
