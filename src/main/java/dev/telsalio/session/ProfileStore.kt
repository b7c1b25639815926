@file:JvmName("ProfileStoreKt")

package dev.telsalio.session

import dev.telsalio.core.GameCharacter
import dev.telsalio.core.OcrModel
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.VoiceLanguage

import kotlinx.coroutines.flow.StateFlow

/**
 * What the rest of the app sees of a profile store.
 */
interface ProfileStore {
    val summaries: StateFlow<List<ProfileSummary>>
    val state: StateFlow<ProfileState>

    /**
     * Every change returns a SaveResult, so a failed write can be shown to the user.
     */
    fun select(profileId: String): SaveResult

    fun create(name: String): SaveResult
    fun createFrom(sourceProfileId: String, name: String): SaveResult
    fun rename(profileId: String, name: String): SaveResult

    fun saveRegion(region: SubtitleRegion): SaveResult
    /**
     * Receives the current recognition settings and returns the ones to store.
     */
    fun changeRecognition(change: (RecognitionSettings) -> RecognitionSettings): SaveResult
    fun saveCharacters(characters: List<GameCharacter>): SaveResult

    fun applyPreselectedLanguage(language: VoiceLanguage): SaveResult
    fun clearLanguagePreselection(): SaveResult

    /** Whether a preselected language is waiting to be applied. */
    val languagePreselectionPending: StateFlow<Boolean>

    fun delete(profileId: String): SaveResult
}

const val BUILT_IN_GAME_ID = "gta6"
const val BUILT_IN_PROFILE_NAME = "GTA 6"

/**
 * The OCR model of the active profile, or [OcrModel.Eslav] when no profile is ready.
 */
fun ProfileStore.activeOcrModel(): OcrModel =
    when (val current = state.value) {
        is ProfileState.Ready -> current.profile.recognition.subtitleLanguage.ocrModel
        // Both non-ready states fall back to Eslav, so callers always get a model.
        ProfileState.Loading, ProfileState.Unreadable -> OcrModel.Eslav
    }
