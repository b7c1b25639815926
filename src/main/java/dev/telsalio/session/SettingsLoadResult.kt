package dev.telsalio.session

import dev.telsalio.core.AppSettings

/**
 * A load either yields settings or reports Unreadable. There is no partial result.
 */
sealed interface SettingsLoadResult {
    data class Loaded(val settings: AppSettings) : SettingsLoadResult

    /**
     * The file is unreadable. Do not overwrite it with defaults.
     */
    data object Unreadable : SettingsLoadResult
}
