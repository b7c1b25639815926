@file:JvmName("ProfileStoreKt")

package dev.telsalio.session

import dev.telsalio.core.OcrModel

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
