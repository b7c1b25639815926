/*
 * Keeps the voice languages offered to the user as a StateFlow, which starts with Russian alone.
 * loadCached replaces the list from storage, and refresh replaces it from the source and then
 * writes the raw fetched list back to storage. Both paths filter through offeredFrom. A failed
 * write is only logged, so refresh still returns true.
 */
@file:JvmName("LanguageCatalogKt")

package dev.telsalio.session

import dev.telsalio.account.ServerLanguage
import dev.telsalio.core.OcrModel
import dev.telsalio.core.VoiceLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LanguageCatalog(
    private val source: LanguageSource = LanguageSource.none,
    private val storage: LanguageListStorage = LanguageListStorage.none,
    private val log: (String) -> Unit = {},
) {
    private val mutableOffered = MutableStateFlow(listOf(VoiceLanguage.russian))
    val offered: StateFlow<List<VoiceLanguage>> = mutableOffered

    fun loadCached() {
        val cached = storage.read() ?: return
        mutableOffered.value = offeredFrom(cached)
    }

    /** Returns false when the source delivers no list. */
    suspend fun refresh(): Boolean {
        val fetched = source.fetch() ?: return false
        mutableOffered.value = offeredFrom(fetched)
        if (!storage.write(fetched)) log("The language list could not be saved")
        return true
    }

    // Russian is always offered; other languages only when the server lists them with a matching OCR model.
    private fun offeredFrom(fetched: List<ServerLanguage>): List<VoiceLanguage> {
        val fetchedLanguages = fetched.mapNotNull { language ->
            VoiceLanguage.fromId(language.id)?.takeIf {
                // A language is kept only when the server's OCR model string equals the lowercased
                // enum name of the language's own model.
                language.ocrModel == it.ocrModel.serverName
            }
        }.toSet()
        // Filtering VoiceLanguage.all keeps its order, and the set drops any duplicate entries
        // from the server.
        return VoiceLanguage.all.filter { it == VoiceLanguage.russian || it in fetchedLanguages }
    }
}

val OcrModel.serverName: String
    get() = name.lowercase()
