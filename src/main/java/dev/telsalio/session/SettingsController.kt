/*
 * Declares what the settings screen can ask for; every call returns nothing, so outcomes reach the
 * screen only through the single state flow.
 */
package dev.telsalio.session

import dev.telsalio.core.Gender
import dev.telsalio.core.RecognitionSettings

import kotlinx.coroutines.flow.StateFlow

/**
 * The settings screen's view model surface.
 */
interface SettingsController {
    val state: StateFlow<SettingsUiState>
    fun setVolume(percent: Int)
    fun setSpeed(speed: Float)
    fun setNarrator(isOn: Boolean)
    fun setSmartTempo(isOn: Boolean)
    fun setGender(characterId: String, gender: Gender)
    /**
     * Takes a transform of the current recognition settings rather than a replacement value.
     */
    fun changeRecognition(change: (RecognitionSettings) -> RecognitionSettings)
    fun resetRecognition()
    fun previewVoice(characterId: String)
    fun selectProfile(profileId: String)
    fun createProfileFrom(name: String, sourceProfileId: String)
    fun renameProfile(profileId: String, name: String)
    fun deleteProfile(profileId: String)
    fun createProfile(name: String)
    fun dismissProblem()
}
