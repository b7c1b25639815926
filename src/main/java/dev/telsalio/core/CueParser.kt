package dev.telsalio.core

/**
 * True for the seven Unicode punctuation categories. Letters, digits and spaces give false.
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
 * Checks one UTF-16 unit, so either half of an emoji's surrogate pair is not a symbol.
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
