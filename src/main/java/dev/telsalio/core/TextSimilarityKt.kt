@file:JvmName("TextSimilarityKt")

package dev.telsalio.core

import kotlin.text.CharCategory

/**
 * Unicode Nd, Nl and No categories, so '½' and 'Ⅻ' count too.
 */
fun Char.isNumber(): Boolean = when (category) {
    CharCategory.DECIMAL_DIGIT_NUMBER, CharCategory.LETTER_NUMBER, CharCategory.OTHER_NUMBER -> true
    else -> false
}
