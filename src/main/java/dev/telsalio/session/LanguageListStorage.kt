/*
 * Holds the last server language list. read returns null when nothing is stored, and write reports
 * success as a Boolean.
 */
package dev.telsalio.session

import dev.telsalio.account.ServerLanguage

interface LanguageListStorage {
    fun read(): List<ServerLanguage>?

    fun write(languages: List<ServerLanguage>): Boolean

    companion object {
        /** Storage that keeps nothing. */
        val none = object : LanguageListStorage {
            override fun read(): List<ServerLanguage>? = null
            override fun write(languages: List<ServerLanguage>): Boolean = true
        }
    }
}
