@file:JvmName("InterfaceLanguageKt")

package dev.telsalio.android.language

import java.util.Locale

/** One explicit interface language, or the user's system choice. */
enum class InterfaceLanguage {
    /**
     * Stored as an empty tag list, so the device setting applies.
     */
    System,
    Russian,
    English,
}

private const val RUSSIAN = "ru"

private const val ENGLISH = "en"

/**
 * Reads a comma-separated language-tag list.
 * Empty means the user follows the system.
 */
fun interfaceLanguageOf(languageTags: String): InterfaceLanguage {
    // Only the first tag counts. "en-GB,fr" gives English, "fr" gives Russian, and "" or " ,en"
    // gives System.
    val code = firstTagOf(languageTags) ?: return InterfaceLanguage.System
    return when (Locale.forLanguageTag(code).language) {
        ENGLISH -> InterfaceLanguage.English
        // Any language other than English resolves to Russian.
        RUSSIAN -> InterfaceLanguage.Russian
        else -> InterfaceLanguage.Russian
    }
}

/**
 * The language-tag list for this language: an empty list follows the system,
 * a tag overrides it.
 */
fun InterfaceLanguage.languageTags(): String = when (this) {
    InterfaceLanguage.System -> ""
    InterfaceLanguage.Russian -> RUSSIAN
    InterfaceLanguage.English -> ENGLISH
}

/**
 * The locale used for formatting: US English for an English configuration,
 * Russian for any other.
 */
fun formattingLocale(configurationLocale: Locale): Locale = when (configurationLocale.language) {
    // Any English configuration formats as US, so "en-GB" also gets US formatting.
    ENGLISH -> Locale.US
    else -> Locale.forLanguageTag(RUSSIAN)
}

/**
 * The language code an announcement is sent in.
 *
 * It follows the first picked interface language, with [fallbackLanguage]
 * used when none is picked; English stays English and anything else becomes
 * Russian.
 */
fun announcementLanguage(applicationLanguageTags: String, fallbackLanguage: String): String {
    val picked = firstTagOf(applicationLanguageTags)
    val tag = picked ?: fallbackLanguage
    // Unlike interfaceLanguageOf there is no System result here: the fallback fills in, so the
    // answer is always "en" or "ru".
    return when (Locale.forLanguageTag(tag).language) {
        ENGLISH -> ENGLISH
        else -> RUSSIAN
    }
}

/**
 * Later tags are ignored. Returns null when the list or its first entry is empty after trimming.
 */
private fun firstTagOf(languageTags: String): String? =
    languageTags.split(',').firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
