package dev.telsalio.core

/** Splits a speaker name into its words as comparable keys. */
object NameWords {
    /** The name's words in [NameMatcher.key] form, in order; words without letters are left out. */
    fun keys(name: String): List<String> =
        NameMatcher.key(name).split(' ').filter { word -> word.any(Char::isLetter) }
}
