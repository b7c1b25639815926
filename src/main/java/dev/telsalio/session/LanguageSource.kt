package dev.telsalio.session

import dev.telsalio.account.ServerLanguage

/**
 * A null result from fetch means no list, and callers keep their current offer.
 */
fun interface LanguageSource {
    suspend fun fetch(): List<ServerLanguage>?

    companion object {
        /** Source that never delivers a list. */
        val none = LanguageSource { null }
    }
}
