package dev.telsalio.core

/** Translates recognized subtitle text between scripts. */
interface Translator {
    /**
     * Suspending, so callers must run inside a coroutine.
     */
    suspend fun translate(text: String, from: TextScript, to: TextScript): String
}
